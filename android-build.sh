#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin in generate-sources).
#  - unpacks every AAR Maven resolved; classes.jar + libs/*.jar of compile-scope AARs
#    go into target/classes, those of test-scope AARs into target/android/test-aar-classes
#  - aapt: merged R.java (app + every library package) and the resources apk
#  - writes com/android/tools/test_config.properties for Robolectric
# Needs: apt-get install -y aapt android-framework-res unzip
set -euo pipefail
BASE=$1 OUT=$2
A=$OUT/android
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PACKAGE=in.bririria.bririria
command -v aapt >/dev/null && command -v unzip >/dev/null && [ -f "$FRAMEWORK" ] ||
  { echo "android-build.sh: needs 'apt-get install -y aapt android-framework-res unzip'" >&2; exit 1; }

rm -rf "$A/aar" "$A/test-aar-classes" "$OUT/generated-sources/r" "$OUT/generated-test-resources/android"
mkdir -p "$A/aar" "$A/test-aar-classes" "$OUT/classes" "$OUT/generated-sources/r" \
         "$OUT/generated-test-resources/android/com/android/tools"

# lists written by maven-dependency-plugin:build-classpath, in Maven's resolution order
tr ':' '\n' < "$A/aars-main.txt" | sed '/^$/d' > "$A/main.list"
tr ':' '\n' < "$A/aars-all.txt"  | sed '/^$/d' | { grep -vxF -f "$A/main.list" || true; } > "$A/test.list"

unpack() { # aar-file dir classes-dest
  mkdir -p "$2"; unzip -q -o "$1" -d "$2"
  for j in "$2/classes.jar" "$2"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$3"
  done
  rm -rf "$3/module-info.class" "$3/META-INF/versions"  # keep class dirs off the module path
}

res=(-S "$BASE/src/main/res")   # first -S wins: app, then libraries in resolution order
pkgs=()
n=0
while read -r aar; do
  n=$((n + 1)); d=$A/aar/$(printf %02d $n)-$(basename "$aar" .aar)
  unpack "$aar" "$d" "$OUT/classes"
  hasres=; [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && hasres=1 && res+=(-S "$d/res")
  # a library's code uses its own R class only if it has resources (res/ or a non-empty R.txt)
  if [ -n "$hasres" ] || [ -s "$d/R.txt" ]; then
    pkgs+=("$(tr -s ' \t\r\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p')")
  fi
done < "$A/main.list"
while read -r aar; do
  unpack "$aar" "$A/aar/test-$(basename "$aar" .aar)" "$A/test-aar-classes"
done < "$A/test.list"

extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx "$APP_PACKAGE" | sort -u | paste -sd:)
assets=(); [ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" --extra-packages "$extra" \
  -J "$OUT/generated-sources/r" -F "$A/resources.ap_"

cat > "$OUT/generated-test-resources/android/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$A/resources.ap_
android_custom_package=$APP_PACKAGE
EOF
echo "android-build.sh: $n AARs, $(wc -l < "$A/test.list") test AARs, R for $APP_PACKAGE:$extra"
