#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar,
# puts their classes on the class path (target/classes; the test-only androidx.test ones in target/test-classes),
# links the app's and the libraries' resources with Debian's aapt into R.java and the resource
# package that Robolectric loads (com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")"
B=$PWD/target
mkdir -p "$B/classes" "$B/test-classes/com/android/tools" "$B/generated-sources/r"
res=() pkgs=()
for aar in "$B"/aar/*.aar; do
  d=${aar%.aar}
  case $aar in */monitor-*|*/espresso-*) out=$B/test-classes ;; *) out=$B/classes ;; esac
  if [ ! -d "$d" ] || [ "$aar" -nt "$d" ] || [ ! -f "$out/.aar-$(basename "$d")" ]; then
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$out" -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]; fi
    done
    # this aapt knows <item type="id"> but not the newer <id> tag
    if [ -d "$d/res" ]; then find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"[^>]*/>|<item type="id" name="\1"/>|g' {} +; fi
    touch "$out/.aar-$(basename "$d")"
  fi
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# the libraries' assets (libphonenumber's metadata, read by the country code picker) join the app's for Robolectric
rm -rf "$B/merged-assets" && mkdir -p "$B/merged-assets"
for a in "$B"/aar/*/assets src/main/assets; do if [ -d "$a" ]; then cp -r "$a"/. "$B/merged-assets"/; fi; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -A "$B/merged-assets" -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$B/generated-sources/r" -F "$B/resources.ap_"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$B/merged-assets
android_resource_apk=$B/resources.ap_
android_custom_package=privero.app
PROPS
