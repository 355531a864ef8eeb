#!/usr/bin/env bash
# Build step run by Maven (initialize): Maven puts no .aar on a class path, so this unzips each
# AAR's classes into target/classes (app dependencies) or target/test-classes (test-only ones),
# then links src/main/res, the manifest, the assets and every AAR's res with Debian's aapt into
# target/resources.apk, writing R for the app and each AAR package, and points Robolectric at it.
set -euo pipefail
framework="$1"
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar-res" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/aar-res" "$t/generated-sources/r"

unpack() { # aar, class folder
  local aar="$1" out="$2" name tmp
  name=$(basename "$aar" .aar)
  tmp=$(mktemp -d)
  unzip -q -o "$aar" -d "$tmp"
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  if [ -d "$tmp/res" ] && [ -s "$tmp/R.txt" ]; then
    mkdir -p "$t/aar-res/$name"
    cp -r "$tmp/res" "$t/aar-res/$name/"
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1 > "$t/aar-res/$name/package"
  fi
  rm -rf "$tmp"
}

for aar in "$t"/aar/main/*.aar; do unpack "$aar" "$t/classes"; done
for aar in "$t"/aar/all/*.aar; do
  [ -f "$t/aar/main/$(basename "$aar")" ] || unpack "$aar" "$t/test-classes"
done

# aapt v1 rejects the short <id name=".."/> form, and the framework it links against lacks android:lStar.
find "$t/aar-res" -name '*.xml' -print0 | xargs -0 sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' -e '/android:lStar/d'

args=(package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res)
pkgs=()
for d in "$t"/aar-res/*/; do
  args+=(-S "$d/res")
  pkgs+=("$(cat "$d/package")")
done
[ -d src/main/assets ] && args+=(-A src/main/assets)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -v '^com\.elnolio\.app$' | paste -sd:)
aapt "${args[@]}" -I "$framework" -J "$t/generated-sources/r" -F "$t/resources.apk" --extra-packages "$extra"

root=$(pwd)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$root/$t/resources.apk
android_merged_assets=$root/src/main/assets
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.elnolio.app
PROPS
