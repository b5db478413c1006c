#!/bin/bash
# Unpacks the AAR dependencies onto the class path and runs Debian's aapt to make R and the resource apk
# that Robolectric loads. Called by the pom in generate-sources: prepare-android.sh <basedir> <build dir>.
set -e
BASE="$1"; OUT="$2"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$OUT/classes" "$OUT/test-classes/com/android/tools" "$OUT/generated-sources/aapt" "$OUT/assets"
RES=(); PKGS=()
for aar in "$OUT"/aars/*.aar; do
  [ -e "$aar" ] || continue
  dir="$OUT/aar/$(basename "$aar" .aar)"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && { unzip -qo "$jar" -d "$OUT/classes" -x 'META-INF/*' || [ $? -eq 11 ]; }; done
  fi
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$OUT/assets/"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES+=(-S "$dir/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$OUT"/test-aars/*.aar; do
  [ -e "$aar" ] || continue
  dir="$OUT/test-aar/$(basename "$aar" .aar)"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && { unzip -qo "$jar" -d "$OUT/test-classes" -x 'META-INF/*' || [ $? -eq 11 ]; }; done
  fi
done
[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$OUT/assets/"
APP_RES=(); [ -d "$BASE/src/main/res" ] && APP_RES=(-S "$BASE/src/main/res")
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$BASE/src/main/AndroidManifest.xml" -I "$FRAMEWORK" \
  "${APP_RES[@]}" "${RES[@]}" -A "$OUT/assets" -J "$OUT/generated-sources/aapt" -F "$OUT/resources.ap_" \
  ${EXTRA:+--extra-packages "$EXTRA"}
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=com.selvevik.asiamessenger
PROPS
