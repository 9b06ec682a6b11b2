#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars (classes onto the class path, res/ to aapt)
# and makes R.java and the resource apk with Debian's aapt. Called by the pom: build/resources.sh FRAMEWORK_RES_APK BUILD_DIR
set -e
T=$2
mkdir -p $T/aar $T/classes $T/generated-sources/r
packages=tiny.lib.wizard
res=()
for a in $T/aars/*.aar; do
    d=$T/aar/$(basename "$a" .aar)
    [ -d "$d" ] || unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
    [ -d "$d/res" ] && res+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I "$1" -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$packages"
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=fennevio.apps.switchme
PROPS
