#!/bin/bash
# Packages the app's resources with the AARs' through Debian's aapt, and puts the AARs' classes
# and their R classes (AARs carry none) on the class path. Robolectric finds the package through
# test_config.properties. Run by Maven after it has copied the AARs to target/aar.
set -e
t=target a=target/aar
rm -rf $a/x $t/r
mkdir -p $t/classes $t/r $t/test-classes/com/android/tools
res=() pkgs=()
for f in $a/*.aar; do
  d=$a/x/$(basename $f .aar)
  mkdir -p $d && unzip -qo $f -d $d
  unzip -qo $d/classes.jar -d $t/classes
  if [ -d $d/res ]; then res+=(-S $d/res); fi
  pkgs+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2))
done
# Debian's aapt (API 29) takes no <id name=…/> and knows no android:lStar.
sed -i 's/<id name=/<item type="id" name=/; /<attr name="android:lStar"\/>/d' $a/x/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/app.apk -J $t/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The app keeps its own R.java, whose ids public.xml pins.
rm $t/r/com/briderio/chilltv/R.java
javac -nowarn -d $t/classes $(find $t/r -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.briderio.chilltv\n' \
  "$PWD/$t/app.apk" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
