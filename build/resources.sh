#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class paths,
# and runs Debian's aapt over the app's and the AARs' resources (R classes and resources.ap_).
set -euo pipefail
framework_res="$1"
t=target
rm -rf "$t/aar-x" "$t/generated-sources/aapt"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/aapt"
for scope in main test; do
  for aar in "$t/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d="$t/aar-x/$scope/$(basename "$aar" .aar)"
    mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
    out="$t/classes"; [ "$scope" = test ] && out="$t/test-classes"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/*'
    done
    # aapt v1 rejects <id name="x"/> in values
    [ -d "$d/res/values" ] && sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' "$d"/res/values/*.xml
  done
done
res_args=()
packages=()
for d in "$t"/aar-x/main/*; do
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" -A src/main/assets -I "$framework_res" \
  -J "$t/generated-sources/aapt" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=mobile.mahavira.zorex
PROPS
# TLS key of the cloud replacement, and the trust store that the JVM runs with
mkdir -p "$t/stubs"
if [ ! -f "$t/stubs/truststore.p12" ]; then
  keytool -genkeypair -alias control-server -keyalg RSA -keysize 2048 -validity 36500 \
    -dname "CN=www.control-server.example" -ext "SAN=dns:www.control-server.example,dns:www.iot-hub.example,dns:www.backend.example,dns:www.install-service.example,dns:www.debug-host.example" \
    -keystore "$t/stubs/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
  keytool -exportcert -rfc -alias control-server -keystore "$t/stubs/server.p12" -storepass changeit > "$t/stubs/server.pem"
  keytool -importcert -noprompt -alias control-server -file "$t/stubs/server.pem" \
    -keystore "$t/stubs/truststore.p12" -storetype PKCS12 -storepass changeit
fi
