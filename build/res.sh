#!/bin/bash
# Unpacks the classes of each AAR that Maven unpacked into target/aars, and links the app's res
# with each AAR's res through Debian's aapt (v1): R classes for the app, for each library and for
# package "app", and the resource apk that Robolectric loads (through test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
B=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$B/classes" "$B/test-classes/com/android/tools" "$B/generated-sources/r"
rm -rf "$B/aar-res" "$B/aars"; mkdir -p "$B/aar-res" "$B/aars"
for f in "$B"/aar-files/*.aar; do n=$(basename "$f" .aar); unzip -qo "$f" -d "$B/aars/$n"; done
res=(-S src/main/res) pkgs=()
for d in "$B"/aars/*/; do
  n=$(basename "$d")
  out="$B/classes"; [[ $n == monitor* ]] && out="$B/test-classes"
  for j in "$d"classes.jar "$d"libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  [[ $n == monitor* ]] && continue
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  [ -d "$d/res" ] || continue
  cp -r "$d/res" "$B/aar-res/$n"
  # aapt v1 rejects <id name=""/>, a format on android: attrs and forward @id/ references
  find "$B/aar-res/$n" -path '*/values*' -name '*.xml' -exec perl -pi -e \
    's{<id name="([^"]*)"\s*/>}{<item type="id" name="$1"/>}g; s{<attr\b[^>]*name="android:[^>]*>}{(my $x=$&)=~s/\s+format="[^"]*"//; $x}ge' {} +
  find "$B/aar-res/$n" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
  res+=(-S "$B/aar-res/$n")
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}"):app
aapt package -f -m --auto-add-overlay -J "$B/generated-sources/r" -M src/main/AndroidManifest.xml \
  "${res[@]}" "${assets[@]}" -I "$FRAMEWORK" --extra-packages "$extra" -F "$B/resources.apk"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$B/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.redplayer.redmusicplayer.musicplayer
P
