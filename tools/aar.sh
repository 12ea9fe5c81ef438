#!/usr/bin/env bash
# Run by Maven (phase generate-sources) after maven-dependency-plugin has copied the AARs to target/aar/main
# and target/aar/test. It
#  - unzips each AAR's classes.jar (and libs/*.jar) into target/classes (main) or target/test-classes (test),
#    which puts them on Maven's compile and test class paths;
#  - compiles the app's res, the main AARs' res, the manifest and the assets with aapt into
#    target/app-resources.ap_, which Robolectric reads (src/test/resources/com/android/tools/test_config.properties);
#  - generates an R.java for every library package into target/generated-sources/aapt
#    (the app's own R.java is committed; res/values/public.xml pins its ids).
set -euo pipefail
cd "$(dirname "$0")/.."
APP_PACKAGE=net.sytenex.app
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
T=target
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  echo "aapt, unzip or $FRAMEWORK missing: run tools/setup.sh" >&2
  exit 1
fi

# start from scratch, so that no class of a removed or replaced AAR stays behind (Kotlin and javac run later)
rm -rf "$T/classes" "$T/test-classes" "$T/aar/exploded" "$T/generated-sources/aapt"
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/aapt"

res_args=()
packages=()
for scope in main test; do
  classes_dir=$T/classes; [ "$scope" = test ] && classes_dir=$T/test-classes
  for aar in "$T/aar/$scope"/*.aar; do
    dir=$T/aar/exploded/$scope/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes_dir"; fi
    done
    # a main AAR with resources: merge its res and give its package an R class
    if [ "$scope" = main ] && [ -s "$dir/R.txt" ]; then
      if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
# the next build copies the AARs again, so that only the ones the pom lists now are used
rm -rf "$T/aar/main" "$T/aar/test"

# all AARs of a scope share one classes directory: no file of one may hide another's (two
# META-INF/*.kotlin_module of the same name, for instance, would hide one library's top-level functions)
for scope in main test; do
  dups=$(for jar in "$T/aar/exploded/$scope"/*/classes.jar "$T/aar/exploded/$scope"/*/libs/*.jar; do
           if [ -f "$jar" ]; then unzip -Z1 "$jar"; fi
         done | grep -v -e '/$' -e '^META-INF/MANIFEST.MF$' | sort | uniq -d || true)
  if [ -n "$dups" ]; then echo "files found in more than one $scope AAR:" $dups >&2; exit 1; fi
done

# Make the AARs' res (written for aapt2) digestible for aapt 10:
# - aapt 10 only knows the API 29 framework, but androidx.core declares <attr name="android:lStar"/> (API 31)
#   in its ColorStateListItem styleable: rename it to a local attr, which keeps the R field name
#   (R.styleable.ColorStateListItem_android_lStar) that androidx.core's code reads; an android:lStar="..."
#   attribute (none in the current AARs) would be dropped;
# - aapt 10 doesn't know the <id name="..."/> shorthand of aapt2: write it as <item type="id" name="..."/>.
grep -rlE 'android:lStar|<id ' "$T/aar/exploded/main" --include='*.xml' | xargs -r sed -i \
  -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' \
  -e 's|android:lStar="[^"]*"||g' \
  -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g'

extra=$(printf '%s\n' "${packages[@]}" | grep -v -x "$APP_PACKAGE" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" \
  -A src/main/assets \
  -I "$FRAMEWORK" \
  -J "$T/generated-sources/aapt" \
  --extra-packages "$extra" \
  -F "$T/app-resources.ap_"

# the app's own R class is the committed src/main/java/net/sytenex/app/R.java
rm -f "$T/generated-sources/aapt/${APP_PACKAGE//.//}/R.java"
