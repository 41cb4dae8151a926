#!/bin/bash
# Puts each unpacked AAR's classes on the class path and links every Android resource with Debian's aapt2:
# writes R for the app and for each library package, the resources apk and Robolectric's test_config.properties.
set -euo pipefail
B=$1
ROOT=$(cd "$(dirname "$0")/.." && pwd)
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$B/aars" "$B/classes" "$B/flat" "$B/generated-sources/r" "$B/test-classes/com/android/tools"
pkgs=()
flats=()
for f in "$B"/aar-files/*.aar; do
  n=$(basename "$f" .aar)
  [ -d "$B/aars/$n" ] || unzip -qo "$f" -d "$B/aars/$n"
done
for d in "$B"/aars/*/; do
  n=$(basename "$d")
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$B/classes"
  done
  rm -f "$B/classes/module-info.class"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    [ -f "$B/flat/$n.zip" ] || aapt2 compile --dir "$d/res" -o "$B/flat/$n.zip"
    flats+=(-R "$B/flat/$n.zip")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
pkgs+=(com.google.android.gms.ads)
rm -f "$B/flat/app.zip" "$B/flat/stubs.zip"
aapt2 compile --dir "$ROOT/stubs/res" -o "$B/flat/stubs.zip"
aapt2 compile --dir "$ROOT/src/main/res" -o "$B/flat/app.zip"
rm -rf "$B/generated-sources/r"
aapt2 link -I "$FW" --manifest "$ROOT/src/main/AndroidManifest.xml" --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" --java "$B/generated-sources/r" -A "$ROOT/src/main/assets" \
  -o "$B/resources.apk" "${flats[@]}" -R "$B/flat/stubs.zip" -R "$B/flat/app.zip"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$B/resources.apk
android_merged_assets=$ROOT/src/main/assets
android_custom_package=br.com.daldania.ponto
PROPS
