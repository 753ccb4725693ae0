#!/usr/bin/env bash
# Unpacks every AAR dependency (classes onto the class path, res for linking) and links the
# app's resources with aapt: R for the app's packages and each AAR's package, and the resource
# apk plus test_config.properties that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/aar-unpacked $T/classes/com/android/tools $T/generated-sources/r
res_args=(-S src/main/res)
pkgs=com.obtazo.commonandroid:com.obtazo.oauth
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-unpacked/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
    done
    [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -path '*values*' \
      -exec sed -i -E 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g' {} +
    touch "$dir/.done"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs="$pkgs:$pkg"
done
asset_args=()
[ -d src/main/assets ] && asset_args=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
  "${res_args[@]}" "${asset_args[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$pkgs" -F $T/streamingapp.apk
root=$(pwd)
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$root/$T/streamingapp.apk
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.obtazo.nmh.streamingapp
PROPS
