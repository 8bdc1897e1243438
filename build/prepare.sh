#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes where javac and the tests
# find them, and makes R and the resources apk with Debian's aapt from src/main/res and each AAR's res.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=(-S src/main/res)
packages=com.obsaria.library.res
for aar in $T/aar/*.aar; do
    dir=${aar%.aar}
    [ -d "$dir" ] || unzip -q -o "$aar" -d "$dir"
    # androidx.test:monitor is Robolectric's own; it belongs on the test class path only.
    case $(basename "$dir") in androidx.*) out=$T/test-classes ;; *) out=$T/classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d $out
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    --extra-packages "$packages" -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=my.com.welrora.smartselangorparking
PROPS
# TLS for the backend replacement (stubs/backend): one key for every host it answers, and a trust
# store holding its certificate, which the test JVM is pointed at (pom.xml, surefire's argLine).
TLS=$T/stub-tls
if [ ! -f $TLS/truststore.p12 ]; then
    mkdir -p $TLS
    SAN=dns:localhost,dns:meterapp.example
    for d in citylot citypay vendor operator acme-pay app-assets app-vendor parking meterapp gateway; do
        SAN+=,dns:*.$d.example
    done
    keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=backend \
        -ext "SAN=$SAN" -storetype PKCS12 -keystore $TLS/server.p12 -storepass changeit -noprompt >/dev/null 2>&1
    keytool -exportcert -alias backend -keystore $TLS/server.p12 -storepass changeit -file $TLS/backend.cer >/dev/null 2>&1
    keytool -importcert -alias backend -file $TLS/backend.cer -storetype PKCS12 \
        -keystore $TLS/truststore.p12 -storepass changeit -noprompt >/dev/null 2>&1
fi
