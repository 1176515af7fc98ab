#!/bin/bash
# Turns the app's resources and those of its AndroidX AARs into R classes with Debian's aapt, puts the
# AARs' classes on the class path, merges the assets and writes Robolectric's test_config.properties.
# Usage: aapt-res.sh <basedir> <targetdir>
set -euo pipefail
base=$1
target=$2
cd "$base"
mkdir -p "$target/aar" "$target/generated-sources" "$target/android" "$target/classes" "$target/test-classes"
# A private work folder, so that builds running at the same time in one target do not clash.
work=$(mktemp -d "$target/aar/work.XXXXXX")
trap 'rm -rf "$work"' EXIT
res_args=(-S src/main/res)
packages=()
for scope in main test; do
  [ "$scope" = main ] && classes="$target/classes" || classes="$target/test-classes"
  for aar in "$target/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$work/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -e "$jar" ] && unzip -qqo "$jar" -d "$classes"; done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt v1 rejects <id name="x"/> in values files.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
      res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
mkdir -p "$work/assets" "$work/r"
[ -d src/main/assets ] && cp -r src/main/assets/. "$work/assets/"
[ -x stubs/server/pack ] && stubs/server/pack "$work/assets"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" -A "$work/assets" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -m -J "$work/r" -F "$work/resources.ap_"
rm -rf "$target/generated-sources/aapt" "$target/assets"
mv "$work/r" "$target/generated-sources/aapt"
mv "$work/assets" "$target/assets"
mv "$work/resources.ap_" "$target/android/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/android/resources.ap_
android_merged_assets=$target/assets
android_custom_package=org.strongswan.android
PROPS
