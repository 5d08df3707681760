#!/usr/bin/env bash
# The Android side of the build, run by Maven in generate-sources:
# unpacks each AAR that Maven copied to <build dir>/aar-files (its classes.jar onto the class path,
# its res/ for aapt), then runs Debian's aapt to make R for the app, for each R package that the
# app's files import and for each AAR with resources (compiled to <build dir>/r-classes), and the
# resource APK that Robolectric reads, with the test config that tells Robolectric where they are.
# Usage: android-res.sh [build dir, default target]
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
# R packages that the app's files import, besides the manifest's com.baidu.hi
PACKAGES=(com.baidu.eap.lib com.baidu.hi.baiduhilocationlib com.baidu.hi.email com.baidu.hi.hpOfficeScreen.local
  com.baidu.hi.plugin com.baidu.hi.support com.baidu.hi.widget.showcase
  com.baidu.browser.sailor com.baidu.searchbox.aps.sdk.aar com.baidu.hi.media com.hpplay.hpcastsdk)
rm -rf "$T/aar" "$T/aar-classes" "$T/aar-test-classes" "$T/generated-sources/r" "$T/r-classes"
mkdir -p "$T/aar" "$T/aar-classes" "$T/aar-test-classes" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/r-classes"
RES_ARGS=()
for f in "$T"/aar-files/*.aar; do
  n=$(basename "$f" .aar)
  d="$T/aar/$n"
  mkdir -p "$d"
  unzip -q -o "$f" 'res/*' AndroidManifest.xml classes.jar -d "$d" 2>/dev/null || true
  # the test AARs (androidx.test) go on the test class path only
  case "$n" in androidx.test*) out="$T/aar-test-classes" ;; *) out="$T/aar-classes" ;; esac
  # (unzip says 11 where a jar has no META-INF to leave out)
  if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -x "META-INF/*" -d "$out" 2>/dev/null || [ $? -eq 11 ]; fi
  res="$d/res"
  # androidx.core is there for flexbox's classes: its attrs clash with the same ones of the support library,
  # so aapt gets only its ids (the view tags that ViewCompat sets), for its R
  if [[ "$n" == androidx.core.* ]]; then
    res="$d/ids"
    mkdir -p "$res/values"
    { echo '<resources>'; grep 'type="id"' "$d/res/values/values.xml"; echo '</resources>'; } > "$res/values/ids.xml"
  fi
  if [ -d "$res" ] && [ -n "$(ls -A "$res")" ]; then
    RES_ARGS+=(-S "$res")
    PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
cp -r "$T/aar-classes/." "$T/classes/"
cp -r "$T/aar-test-classes/." "$T/test-classes/"
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" \
  -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${PACKAGES[*]}")"
# R is compiled here, not as a source root: the compiler's excludes keep the committed R copies out by
# their path, and would keep the generated R of the same path out too
find "$T/generated-sources/r" -name R.java > "$T/r-sources.txt"
javac -nowarn -encoding UTF-8 -d "$T/r-classes" @"$T/r-sources.txt"
cp -r "$T/r-classes/." "$T/classes/"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(cd "$T" && pwd)/resources.ap_
android_custom_package=com.baidu.hi
CONFIG
