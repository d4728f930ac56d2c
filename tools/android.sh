#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources): unpacks the AARs that maven-dependency-plugin
# copied to target/aar, puts their classes on the class path and packages the app's and the
# libraries' resources with Debian's aapt into target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; X=$T/aar/x; mkdir -p $X
res=(-S src/main/res); packages=()
for kind in main test; do
  out=$T/classes; [ $kind = test ] && out=$T/test-classes
  for aar in $T/aar/$kind/*.aar; do
    d=$X/$(basename "$aar" .aar)
    if [ ! -d "$d" ]; then
      unzip -qo "$aar" -d "$d"
      # unzip exits 11 on the empty classes.jar of some -ktx AARs.
      for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && { unzip -qo "$jar" -d $out || [ $? = 11 ]; }; done
      if [ -d "$d/res" ]; then
        # aapt v1 reads neither the <id name=""/> shorthand nor android:lStar (newer than its framework).
        { grep -rlE '<id name=|android:lStar' "$d/res" || true; } | xargs -r sed -i -E \
          -e 's#<id name="([^"]+)"[^>]*/>#<item type="id" name="\1"/>#g' \
          -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g'
      fi
    fi
    [ -d "$d/res" ] && res+=(-S "$d/res")
    packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
done
mkdir -p $T/aapt; sed 's/ android:dataExtractionRules="[^"]*"//' src/main/AndroidManifest.xml > $T/aapt/AndroidManifest.xml
rm -rf $T/r && mkdir -p $T/r
aapt package -f -m --auto-add-overlay -M $T/aapt/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $T/r -F $T/resources.ap_
# The app's own R.java is checked in (res/values/public.xml pins its ids); the libraries' R classes are compiled here.
rm $T/r/com/meltarex/android/R.java
find $T/r -name R.java | xargs javac -nowarn -d $T/classes
mkdir -p $T/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.meltarex.android\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
