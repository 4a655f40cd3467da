#!/bin/bash
# Android resource + AAR step for the Maven build (runs at generate-sources).
# usage: android-res.sh <basedir> <target-dir> <framework-res.apk>
# Needs: Debian packages aapt and android-framework-res (API 29), plus unzip.
# Input: target/aar-files/<groupId>.<artifactId>.aar  (copied by maven-dependency-plugin:copy-dependencies)
# Output: target/classes/            <- every AAR's classes.jar and libs/*.jar, extracted
#         target/generated-sources/r <- R.java for the app and for every resource-bearing AAR package
#         target/resources.ap_       <- linked resources that Robolectric loads
#         target/test-classes/com/android/tools/test_config.properties
set -euo pipefail
BASE=$1; T=$2; FRAMEWORK=$3
AARS=$T/aars; RES=$T/aar-res; GEN=$T/generated-sources/r; ASSETS=$T/merged-assets
MANIFEST=$BASE/src/main/AndroidManifest.xml
# The application id is the manifest's package (log.me.once); the code and R live in com.log.me.once.
R_PKG=com.log.me.once
rm -rf "$AARS" "$RES" "$GEN" "$ASSETS"; mkdir -p "$AARS" "$RES" "$GEN" "$ASSETS" "$T/classes"
for f in "$T"/aar-files/*.aar; do unzip -qo "$f" -d "$AARS/$(basename "$f" .aar)"; done
[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$ASSETS/"

S=(); PKGS=()
# Resource precedence in aapt 1 is left to right: the app first, then material (it overrides appcompat), then the rest.
mapfile -t DIRS < <(ls -d "$AARS"/*/ | sed 's#/$##' | awk '{p = ($0 ~ /com.google.android.material.material$/) ? 0 : 1; print p "\t" $0}' | sort | cut -f2)
for d in "${DIRS[@]}"; do
  n=$(basename "$d")
  # classes.jar and libs/*.jar go into target/classes (on the compile and the test class path)
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"
  done
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$ASSETS/"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$RES/$n"
    S+=(-S "$RES/$n")
    PKGS+=("$(grep -m1 -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done

# aapt 1 (API 29 framework-res) cannot read some things newer AARs use; rewrite the copies:
#  - <id name="x"/>                            -> <item type="id" name="x"/>
#  - <attr name="android:x" format="...">      -> <attr name="android:x"> (re-declaring a format is an error)
#  - "@id/x" forward references in layouts      -> "@+id/x"
#  - res/*-v30 and newer qualifiers reference attrs API 29 lacks (e.g. android:windowSplashScreen*): dropped
find "$RES" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g'
find "$RES" -path '*/layout*' -name '*.xml' -print0 | xargs -0 -r sed -i -E 's#"@id/#"@+id/#g'
find "$RES" -mindepth 2 -maxdepth 2 -type d -regex '.*-v[3-9][0-9]\(-.*\)?$' -exec rm -rf {} +

rm -f "$T/classes/META-INF/MANIFEST.MF"
EXTRA=$(IFS=:; echo "${PKGS[*]}")
APP_RES=(); [ -d "$BASE/src/main/res" ] && APP_RES=(-S "$BASE/src/main/res")
aapt package -f -m --auto-add-overlay --no-version-vectors --custom-package "$R_PKG" \
  --extra-packages "$EXTRA" \
  -M "$MANIFEST" "${APP_RES[@]}" "${S[@]}" -A "$ASSETS" \
  -I "$FRAMEWORK" \
  -J "$GEN" -F "$T/resources.ap_"

# Robolectric 4.18.1 (RobolectricTestRunner + DefaultManifestFactory) reads exactly these three keys from
# /com/android/tools/test_config.properties on the test class path; assets travel inside the .ap_ (aapt -A).
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$T/resources.ap_
android_custom_package=$R_PKG
PROPS
echo "android-res: ${#PKGS[@]} resource packages linked; R.java files: $(find "$GEN" -name R.java | wc -l)"
