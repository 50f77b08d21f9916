#!/usr/bin/env bash
# Run by Maven in generate-sources (see pom.xml). Puts the classes of every AAR dependency into
# target/classes, compiles Capacitor's and the AARs' resources with Debian's aapt into the resource
# APK that Robolectric reads in binary mode, generates their R classes, and writes Robolectric's
# test_config.properties; test-scoped AARs only give their classes to target/test-classes. Usage: android-resources.sh <capacitor src/main dir>
set -euo pipefail
cd "$(dirname "$0")/.."
capacitor="$1"
framework=/usr/share/android-framework-res/framework-res.apk
out=target/android
rm -rf "$out" target/generated-sources/r
mkdir -p "$out/aar" "$out/test-aar" "$out/assets" target/classes target/test-classes/com/android/tools target/generated-sources/r

res_args=(-S "$capacitor/res")
packages=()
for aar in target/aar/*.aar; do
    dir="$out/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d target/classes
    done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then res_args+=(-S "$dir/res"); fi
done

# aapt 1 knows no <id> tag: the extracted copies write those ids as items.
sed -i 's/<id name=/<item type="id" name=/' "$out"/aar/*/res/values/values.xml
for aar in target/test-aar/*.aar; do
    unzip -q -o -j "$aar" classes.jar -d "$out/test-aar"
    unzip -q -o "$out/test-aar/classes.jar" -d target/test-classes
done

# Debian's framework-res predates android:lStar (Android 12), which androidx.core declares in
# ColorStateListItem. The extracted copy drops it; its R field then points at the app's lStar.
sed -i '/<attr name="android:lStar"\/>/d' "$out"/aar/core-*/res/values/values.xml

cp -r "$capacitor/assets/." "$out/assets/"
if [ -d src/test/assets ]; then cp -r src/test/assets/. "$out/assets/"; fi

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" "${res_args[@]}" \
    -A "$out/assets" --custom-package com.getcapacitor.android --extra-packages "$extra" \
    -m -J target/generated-sources/r -F "$out/resources.ap_"

find target/generated-sources/r -name R.java -exec sed -i \
    's/^\(\s*\)public static final int ColorStateListItem_lStar = \([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' {} +

cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$out/assets
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=com.getcapacitor.android
PROPS
