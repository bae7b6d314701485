#!/usr/bin/env bash
# Runs in Maven's generate-sources phase (exec-maven-plugin), after maven-dependency-plugin
# copied the AARs to target/aar-files/{main,test}.
#  1. unzips every AAR to target/aars/<g.a-v>/ (test ones to target/test-aars/) and extracts its
#     classes.jar and libs/*.jar into target/classes (test: target/test-classes), because Maven
#     puts no AAR on a class path;
#  2. patches three aapt2-only forms in the AAR resources that aapt v1 rejects;
#  3. links the app's resources with Debian's aapt (v1) against framework-res.apk (API 29):
#       target/generated-sources/aapt/**/R.java  R of the app package and of every AAR package with resources
#       target/aapt/resources.ap_                resource APK (binary manifest, resources.arsc, res/, assets/)
#  4. writes target/generated-test-resources/aapt/com/android/tools/test_config.properties for Robolectric.
# Usage: aapt-link.sh BASEDIR TARGETDIR [AAPT] [FRAMEWORK_RES_APK] [APP_PACKAGE]
set -euo pipefail

BASEDIR=$(cd "$1" && pwd)
mkdir -p "$2"; TARGET=$(cd "$2" && pwd)
AAPT=${3:-/usr/bin/aapt}
FRAMEWORK=${4:-/usr/share/android-framework-res/framework-res.apk}
APP_PACKAGE=${5:-com.app.promomaroc}

for f in "$AAPT" "$FRAMEWORK"; do
  if [ ! -e "$f" ]; then
    echo "aapt-link: $f is missing (apt-get install aapt android-framework-res)" >&2
    exit 1
  fi
done

MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
AARS=$TARGET/aars
TEST_AARS=$TARGET/test-aars
GEN=$TARGET/generated-sources/aapt
OUT=$TARGET/aapt
TESTCFG=$TARGET/generated-test-resources/aapt/com/android/tools

xzip() { # xzip ARCHIVE DESTDIR: unzip, or jar where unzip is missing
  mkdir -p "$2"
  if command -v unzip >/dev/null; then
    unzip -qo "$1" -d "$2"
  else
    (cd "$2" && jar xf "$1")
  fi
}

explode() { # explode AARFILEDIR EXPLODEDIR CLASSESDIR
  local f name j
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    name=$(basename "$f" .aar)
    xzip "$f" "$2/$name"
    for j in "$2/$name/classes.jar" "$2/$name"/libs/*.jar; do
      if [ -f "$j" ]; then xzip "$j" "$3"; fi
    done
  done
}

# 1. re-extract only when the set of AARs changed (a changed set also wipes the class dirs, so
#    no class of an older AAR version stays behind; javac then recompiles everything)
stamp=$( (cd "$TARGET/aar-files" && ls -l main test 2>/dev/null) | sha1sum | cut -d' ' -f1)
if [ ! -f "$TARGET/aars.stamp" ] || [ "$(cat "$TARGET/aars.stamp")" != "$stamp" ]; then
  rm -rf "$AARS" "$TEST_AARS" "$TARGET/classes" "$TARGET/test-classes" "$TARGET/aars.stamp"
  mkdir -p "$AARS" "$TEST_AARS" "$TARGET/classes" "$TARGET/test-classes"
  explode "$TARGET/aar-files/main" "$AARS" "$TARGET/classes"
  explode "$TARGET/aar-files/test" "$TEST_AARS" "$TARGET/test-classes"

  # 2. aapt v1 rejects three forms that aapt2 accepts (newer AARs are built with aapt2):
  #  <id name="x"/>  -> <item type="id" name="x"/>
  #     "Found tag id where item is expected" (lifecycle 2.3, savedstate 1.1)
  #  <attr format="float" name="android:alpha"/> in a declare-styleable -> <attr name="android:alpha"/>
  #     "Attribute "android:alpha" has already been defined" (constraintlayout 2.0)
  find "$AARS" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -E -i \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g'
  #  "@id/x" pointing at an id that is declared (@+id/x) further down the layout -> "@+id/x"
  #     "No resource found that matches the given name (at 'checkedButton' with value '@id/...')" (material 1.4)
  find "$AARS" -path '*/res/layout*' -name '*.xml' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
  echo "$stamp" > "$TARGET/aars.stamp"
fi

# 3. aapt: app res first (it wins), then every AAR's res as an overlay
rm -rf "$GEN" "$OUT"
mkdir -p "$GEN" "$OUT" "$TESTCFG"
res_args=(-S "$BASEDIR/src/main/res")
pkgs=()
for dir in "$AARS"/*/; do
  dir=${dir%/}
  [ -f "$dir/AndroidManifest.xml" ] || continue
  if [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f -print -quit)" ]; then
    res_args+=(-S "$dir/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx "$APP_PACKAGE" | paste -sd: -)

asset_args=()
[ -d "$BASEDIR/src/main/assets" ] && asset_args=(-A "$BASEDIR/src/main/assets")

"$AAPT" package -f -m \
  --auto-add-overlay \
  -M "$MANIFEST" \
  -I "$FRAMEWORK" \
  "${res_args[@]}" \
  "${asset_args[@]}" \
  -J "$GEN" \
  --extra-packages "$extra" \
  -F "$OUT/resources.ap_"

# 4. what Robolectric's DefaultManifestFactory reads
cat > "$TESTCFG/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PACKAGE
EOF
