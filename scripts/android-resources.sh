#!/bin/sh
# Maven runs this at generate-sources (pom.xml), after copying the AARs to target/aar-files: it
# unpacks them, puts their classes beside the app's, packs every resource and asset into the
# resource apk with Debian's aapt, and writes the R classes and Robolectric's test_config.properties.
# Its argument is the folder of Capacitor's Android sources (src/main), which the pom names.
set -e
base=$(pwd)
t=$base/target
cap=$1
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res="-S src/main/res -S $cap/res"
packages=com.getcapacitor.android
for a in "$t"/aar-files/*.aar; do
    d=$t/aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    unzip -qo "$d/classes.jar" -d "$t/classes"
    if [ -d "$d/res" ] || [ -s "$d/R.txt" ]; then
        packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
    fi
    if [ -d "$d/res" ]; then
        # This aapt takes an id only written as an item.
        find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
        res="$res -S $d/res"
    fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml $res \
    -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets -A "$cap/assets" \
    -F "$t/resources.ap_" -J "$t/generated-sources/r" --extra-packages "$packages"
# The committed R classes of these two packages are the ones compiled.
rm "$t/generated-sources/r/com/ralbera/customer/R.java" "$t/generated-sources/r/androidx/viewpager/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.ralbera.customer
PROPERTIES
