#!/usr/bin/env bash
# Unpacks the AARs on the class path, runs Debian's aapt for the app's R class and resources APK,
# writes one R class per AAR package and the test_config.properties that Robolectric reads.
# Usage: android-res.sh BASEDIR BUILDDIR PKG [FRAMEWORK_RES]
set -euo pipefail
base=$1; build=$2; pkg=$3; fw=${4:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
[ -f "$fw" ] || { echo "$fw missing: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
gen=$build/generated-sources/aapt; out=$build/android; aar=$build/aar
mkdir -p "$gen" "$out" "$aar" "$build/classes" "$build/test-classes"

unpack() { # list-file classes-dir
  local list=$1 dest=$2 p name
  [ -s "$list" ] || return 0
  { tr ':' '\n' < "$list"; echo; } | while read -r p; do
    [ -n "$p" ] || continue
    name=$(basename "$p" .aar); d=$aar/$name
    if [ ! -f "$d/.done" ]; then
      rm -rf "$d"; mkdir -p "$d"; unzip -qo "$p" -d "$d"
      if [ -d "$d/res" ]; then
        find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
          -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
          -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
          -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
        find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
      fi
      touch "$d/.done"
    fi
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$dest"
    if [ -d "$d/libs" ]; then for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$dest"; done; fi
    echo "$d"
  done
}
dirs=$(unpack "$build/aar-main.txt" "$build/classes")
unpack "$build/aar-test.txt" "$build/test-classes" >/dev/null

args=()
for d in $dirs; do [ -d "$d/res" ] && args+=(-S "$d/res"); done
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
res=(); [ -d "$base/src/main/res" ] && res=(-S "$base/src/main/res")
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
  "${res[@]}" "${args[@]}" "${assets[@]}" -I "$fw" -J "$gen" -F "$out/resources.ap_" --output-text-symbols "$out"

# One R class per AAR package, holding that AAR's symbols with the app's values.
declare -A seen
for d in $dirs; do
  [ -s "$d/R.txt" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != "$pkg" ] || continue
  seen[$p]+=" $d/R.txt"
done
for p in "${!seen[@]}"; do
  dir=$gen/${p//./\/}; mkdir -p "$dir"
  awk -v pkg="$p" -f "$base/src/build/lib-r.awk" "$out/R.txt" ${seen[$p]} > "$dir/R.java"
done

cfg=$build/generated-test-resources/com/android/tools; mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<CFG
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=$pkg
CFG
