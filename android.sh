#!/usr/bin/env bash
# Maven's generate-sources step: unpacks the AARs that Maven copied to target/aar, packages every
# resource and asset with Debian's aapt1, writes the libraries' R classes and Robolectric's
# test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
target=target capacitor=node_modules/@capacitor/android/capacitor/src/main
gen=$target/generated-sources/r
mkdir -p $target/classes $target/test-classes/com/android/tools $target/assets $gen
res=(-S src/main/res -S $capacitor/res) packages=com.getcapacitor.android
for aar in $target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
  # Robolectric's own androidx.test AARs belong on the test class path.
  case $aar in */monitor-*|*/espresso-idling-resource-*) classes=$target/test-classes ;; *) classes=$target/classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ ! -f "$jar" ] || unzip -q -o "$jar" -d $classes; done
  [ -d "$dir/res" ] || continue
  res+=(-S "$dir/res")
  [ ! -s "$dir/R.txt" ] || packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  # aapt1 predates <id name="x"/> and android:lStar (API 31).
  find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item name="\1" type="id"\/>/g; /<attr name="android:lStar"\/>/d' {} +
done
cp -r $capacitor/assets/. src/main/assets/. $target/assets/
cp node_modules/@capacitor/core/cordova.js $target/assets/public/
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" -A $target/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F $target/resources.ap_ -J $gen --extra-packages $packages
# The app's own R.java is the hand-written one. android:lStar goes back into the libraries' R.
rm -f $gen/ru/torvinix/driver/R.java
find $gen -name R.java -exec perl -0pi -e 's/(ColorStateListItem = \{\s*0x010101a5, 0x0101031f),/$1, 0x01010647,/;
  s/(ColorStateListItem_alpha =) 2;/$1 3;/; s/(ColorStateListItem_lStar =) 3;/$1 4; public static final int ColorStateListItem_android_lStar = 2;/' {} +
cat > $target/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=ru.torvinix.driver
END
