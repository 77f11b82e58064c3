#!/bin/bash
# 构建前准备（mvn 的 generate-sources 阶段调用）：
# 1. 解开 aar：classes.jar 与 libs/*.jar 进 classes（仅测试用的进 test-classes），资源交给 aapt；
# 2. aapt 生成 R（com.calvifen.base 与各库的包）和带 assets 的 resources.ap_；
# 3. 写 Robolectric 读取的 test_config.properties；
# 4. 为本机的服务替身（stubs/）生成 TLS 证书，运行与测试通过 javax.net.ssl.trustStore 信任它。
set -e
out=$1
framework=$2
channel=$3
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r" "$out/aar"
res=()
packages=()
for aar in "$out"/aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$out/aar/$name
    dest=$out/test-classes
    [ -f "$out/aars/main/$name.aar" ] && dest=$out/classes
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$dest" -x 'META-INF/*' >/dev/null 2>&1
    done
    if [ "$dest" = "$out/classes" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 不认 <id name="x"/>
        find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
# 渠道包：-Dchannel=uc 等改写 assets/funjob.json 的 Channel
rm -rf "$out/assets" && cp -r "$base/src/main/assets" "$out/assets"
if [ -n "$channel" ] && [ "$channel" != "default" ]; then
    sed -i -E "s/(\"Channel\": *\")[^\"]*/\1$channel/" "$out/assets/funjob.json"
fi
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -A "$out/assets" -I "$framework" -J "$out/generated-sources/r" --extra-packages "$extra" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.calvifen.base
PROPS
if [ ! -f "$out/stub-tls.p12" ]; then
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=alpha.example \
        -ext SAN=dns:alpha.example,dns:beta.example,dns:gamma.example,dns:delta.example,dns:epsilon.example,dns:zeta.example,dns:localhost \
        -keystore "$out/stub-tls.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
fi
