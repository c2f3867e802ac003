#!/usr/bin/env bash
# Unpacks the AndroidX AARs onto the class paths and links the app's resources with Debian's aapt2:
# target/app.ap_ (resource table), R.java for the app (com.calroro.logomaker) and every library,
# and the test_config.properties through which Robolectric finds them.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD out=$PWD/target work=$PWD/target/android
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$work" "$out/generated-sources/r"
mkdir -p "$work" "$out/generated-sources/r" "$out/classes" "$out/test-classes/com/android/tools"

# androidx.core names android:attr/lStar (API 31), which the API-29 framework-res lacks: a one-attribute
# table for package "android" gives it its real id.
mkdir -p "$work/lstar/res/values"
echo '<manifest package="android"/>' > "$work/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$work/lstar/res/values/attrs.xml"
aapt2 compile --dir "$work/lstar/res" -o "$work/lstar.zip"
aapt2 link -x --manifest "$work/lstar/AndroidManifest.xml" -o "$work/lstar.apk" "$work/lstar.zip"

unpack() { # aar, class folder
    local aar=$1 dir=$work/aar/$(basename "$1" .aar)
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    rm -f "$2/META-INF/MANIFEST.MF"
}
overlays=() packages=()
for aar in "$out"/aars/main/*.aar; do
    unpack "$aar" "$out/classes"
    dir=$work/aar/$(basename "$aar" .aar)
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o "$dir.zip"
        overlays+=(-R "$dir.zip")
    fi
done
for aar in "$out"/aars/test/*.aar; do unpack "$aar" "$out/test-classes"; done

aapt2 compile --dir src/main/res -o "$work/app.zip"
aapt2 link -I "$framework" -I "$work/lstar.apk" --manifest src/main/AndroidManifest.xml --auto-add-overlay \
    "${overlays[@]}" -R "$work/app.zip" --java "$out/generated-sources/r" \
    --custom-package com.calroro.logomaker --extra-packages "$(IFS=:; echo "${packages[*]}")" -o "$out/app.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/app.ap_
android_custom_package=com.calroro.logomaker
PROPS
