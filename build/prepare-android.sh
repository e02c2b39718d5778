#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): unpacks each AAR that the dependency plugin copied,
# puts its classes.jar on the class path (main AARs into target/classes, test AARs into target/test-classes), and runs
# Debian's aapt over the app's manifest and resources and every AAR's res/ to make R (for the app and each library
# package) and the resources.ap_ that Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aar=$target/aar
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/assets"
res_args=()
pkgs=()
for kind in main test; do
  out=$target/classes
  [ "$kind" = test ] && out=$target/test-classes
  for f in "$aar/$kind"/*.aar; do
    [ -e "$f" ] || continue
    d=$aar/unpacked/$(basename "$f" .aar)
    if [ ! -d "$d" ]; then
      mkdir -p "$d"
      unzip -qo "$f" -d "$d"
      [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out" -x "META-INF/*" >/dev/null 2>&1
      for j in "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$out" -x "META-INF/*" >/dev/null 2>&1; done
    fi
    if [ "$kind" = main ]; then
      [ -d "$d/res" ] && res_args+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
assets=$base/src/main/assets
[ -d "$assets" ] || assets=$target/assets
pkgs+=(com.samsung.srjo)  # a_2 reads com.samsung.srjo.R
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -J "$target/generated-sources/r" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" -A "$assets" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$assets
android_custom_package=com.samsung.srjo.redemption
PROPS
