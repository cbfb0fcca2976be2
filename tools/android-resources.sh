#!/usr/bin/env bash
# Build step (run by pom.xml in initialize): unpacks the AARs, compiles the app's and the AARs' resources
# with Debian's aapt into target/app.apk with an R class per
# library package, points Robolectric at that apk, and makes the licence stand-in's certificates.
set -euo pipefail
FRAMEWORK=$1
T=target
mkdir -p $T/aar $T/classes $T/res-libs $T/generated-sources/r $T/test-classes/com/android/tools
rm -rf $T/aar/* $T/res-libs/* $T/generated-sources/r/*

# Maven puts no AAR on a class path: their classes go into target/classes, beside the app's.
for aar in $T/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  mkdir -p "$T/aar/$name" && (cd "$T/aar/$name" && jar xf "../../aar-files/$name.aar" classes.jar AndroidManifest.xml res)
  (cd $T/classes && jar xf "../aar/$name/classes.jar")
done

# Library resources, with the two edits aapt v1 needs (see ../shared/ANDROID-BUILD.md).
args=() packages=()
for manifest in $T/aar/*/AndroidManifest.xml; do
  dir=$(dirname "$manifest") name=$(basename "$(dirname "$manifest")")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)")
  [ -d "$dir/res" ] || continue
  cp -r "$dir/res" "$T/res-libs/$name"
  find "$T/res-libs/$name" -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
    -e '/<attr name="android:lStar"\s*\/>/d' {} +
  args+=(-S "$T/res-libs/$name")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I "$FRAMEWORK" --extra-packages "$extra" -J $T/generated-sources/r -F $T/app.apk
rm $T/generated-sources/r/com/calrorex/npcmonitortest/R.java   # the app's own R.java is in the sources

# core's ColorStateListInflaterCompat reads the API 31 attribute's index.
core=$T/generated-sources/r/androidx/core/R.java
index=$(sed -n 's/.*int ColorStateListItem_lStar *= *\([0-9]*\);.*/\1/p' $core)
sed -i "s/\(public static final int ColorStateListItem_lStar *=.*\)/\1\n        public static final int ColorStateListItem_android_lStar = $index;/" $core

echo "android_resource_apk=$(pwd)/$T/app.apk" > $T/test-classes/com/android/tools/test_config.properties
[ ! -f stubs/license-server/make-cert.sh ] || bash stubs/license-server/make-cert.sh $T/certs
