#!/bin/bash
# Run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin has
# copied the AARs to target/aar-main (compile/runtime scope) and target/aar-test (test scope).
#  1. unpack each AAR; put its classes.jar (and libs/*.jar) into target/classes or target/test-classes
#  2. patch AAPT2-only resource syntax so Debian's aapt (AAPT1, Android 10) accepts it
#  3. aapt: R.java for the app and every library with resources, plus target/resources.ap_
#  4. write com/android/tools/test_config.properties for Robolectric
# Needs: aapt, android-framework-res, unzip (Debian packages).
set -euo pipefail
base=$(pwd)                       # the project directory (exec's default working directory)
t=${1:-$base/target}              # ${project.build.directory}
pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
framework=/usr/share/android-framework-res/framework-res.apk

res=() pkgs=""
for kind in main test; do
  if [ $kind = main ]; then classes=$t/classes; else classes=$t/test-classes; fi
  mkdir -p "$classes"
  for aar in "$t"/aar-$kind/*.aar; do
    [ -e "$aar" ] || continue
    d=${aar%.aar}
    rm -rf "$d" && unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -e "$j" ]; then unzip -qo "$j" -d "$classes"; fi
    done
    if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
      # AAPT2 shorthand <id name="x"/> -> AAPT1 <item type="id" name="x"/>;
      # android:lStar (API 31) is unknown to the API 29 framework: declare a local attr whose
      # R field has the same name (ColorStateListItem_android_lStar), which androidx.core reads.
      find "$d/res" -path '*/values*/*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
      res+=(-S "$d/res")
    fi
    # an R class only for libraries that have resources (R.txt not empty)
    if [ -s "$d/R.txt" ]; then
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      pkgs="$pkgs${pkgs:+:}$p"
    fi
  done
done

rm -rf "$t/generated-sources/r" && mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -I "$framework" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" $([ -d src/main/assets ] && echo -A src/main/assets) \
  --extra-packages "$pkgs" -J "$t/generated-sources/r" -F "$t/resources.ap_"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOT
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$base/src/main/assets
android_resource_apk=$t/resources.ap_
android_custom_package=$pkg
EOT
