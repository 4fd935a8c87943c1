#!/bin/bash
# 1. unzips the AARs that maven-dependency-plugin copied to target/aar-files/{main,test}/
#    into target/aars/NAME/ and target/test-aars/NAME/,
# 2. puts their classes.jar and libs/*.jar contents into target/classes (main) or target/test-classes (test),
# 3. runs Debian's aapt over src/main/res plus every main AAR's res/ -> R.java (app + library packages),
#    target/resources.ap_, target/R.txt, and writes com/android/tools/test_config.properties for Robolectric.
# usage: android-prep.sh <basedir> <build dir> <classes dir> <test classes dir> <app package>
set -euo pipefail
BASE=$1 TARGET=$2 CLASSES=$3 TESTOUT=$4 PKG=$5

unz() { # unz ZIP DEST
  local zip=$1 dest=$2; shift 2
  mkdir -p "$dest"
  if command -v unzip >/dev/null; then
    unzip -qo "$zip" -d "$dest" || [ $? -eq 1 ] # 1 = warnings only, e.g. Bugly's empty classes.jar
  else
    (cd "$dest" && jar xf "$zip") # JDK fallback
  fi
}
explode() { # explode <aar-files subdir> <unpack dir> <classes dest>
  local src=$1 out=$2 cls=$3 aar name
  [ -d "$src" ] || return 0
  for aar in "$src"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    if [ ! -f "$out/$name/.done" ] || [ "$aar" -nt "$out/$name/.done" ] || [ ! -f "$cls/.aar-$name" ]; then
      rm -rf "${out:?}/$name"
      unz "$aar" "$out/$name"
      for j in "$out/$name"/classes.jar "$out/$name"/libs/*.jar; do
        [ -f "$j" ] || continue
        # classes built against the old support library get their AndroidX names, as Gradle's Jetifier would do
        case "$name" in com.android.support.*) ;; *)
          if [ "$(unzip -p "$j" '*.class' 2>/dev/null | grep -ac 'android/support/')" != 0 ]; then java "$BASE/build/Jetify.java" "$j"; fi ;;
        esac
        unz "$j" "$cls"
      done
      # aapt1 rejects a format on a re-declared framework attr, e.g. constraintlayout 2.0.4:
      #   <attr format="float" name="android:alpha"/>  ->  'Attribute "android:alpha" has already been defined'
      if [ -d "$out/$name/res" ]; then
        find "$out/$name/res" -path '*/values*/*.xml' -exec sed -i -E \
          -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
          -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
      fi
      touch "$out/$name/.done" "$cls/.aar-$name"
    fi
  done
}
mkdir -p "$CLASSES" "$TESTOUT"
explode "$TARGET/aar-files/main" "$TARGET/aars" "$CLASSES"
explode "$TARGET/aar-files/test" "$TARGET/test-aars" "$TESTOUT"

FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

GEN=$TARGET/generated-sources/r
APK=$TARGET/resources.ap_
args=(-S "$BASE/src/main/res")
pkgs=()
for d in "$TARGET"/aars/*/; do
  [ -d "$d/res" ] && args+=(-S "${d}res")
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$p" ] && [ "$p" != "$PKG" ] && pkgs+=("$p")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
[ -d "$BASE/src/main/assets" ] && args+=(-A "$BASE/src/main/assets")

CONFIG=$TESTOUT/com/android/tools/test_config.properties
# up to date? (nothing in res/, assets/, the manifest or the unpacked AARs is newer than the .ap_)
if [ -f "$APK" ] && [ -f "$CONFIG" ] && [ -d "$GEN" ] && [ -f "$TARGET/R.txt" ] && [ -z "$(find "$BASE/src/main/res" \
     "$BASE/src/main/AndroidManifest.xml" "$TARGET"/aars/*/.done ${BASE}/src/main/assets "$0" \
     -newer "$APK" 2>/dev/null | head -1)" ]; then
  echo "android-prep: resources up to date"
  exit 0
fi
rm -rf "$GEN"; mkdir -p "$GEN"
set -x
aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${args[@]}" \
  --extra-packages "$extra" \
  -J "$GEN" \
  --output-text-symbols "$TARGET" \
  -F "$APK"
set +x
mkdir -p "$TESTOUT/com/android/tools"
cat > "$CONFIG" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$APK
android_custom_package=$PKG
PROPS
