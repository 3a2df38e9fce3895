#!/usr/bin/env bash
# Called by Maven in generate-sources. Maven puts no aar on a class path, so this unpacks the aars
# that the copy-aars step left in target/aars: their classes into target/classes (test-scope ones
# into target/test-classes), appcompat's, appcompat-resources' and core's res beside src/main/res
# into one resource apk and its R classes made by Debian's aapt, and Robolectric's test_config
# that points at them.
set -euo pipefail
cd "$1"
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=(-S src/main/res)
for aar in $t/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  unzip -qo "$aar" -d "$dir"
  case $name in
    connect-testing-*|work-testing-*|monitor-*|espresso-*) classes=$t/test-classes ;;
    *) classes=$t/classes ;;
  esac
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$classes"; fi
  case $name in
    appcompat-1*|appcompat-resources-*|core-1*) res+=(-S "$dir/res") ;;
  esac
done
# framework-res.apk is API 29: aapt does not know this API 31 attribute.
sed -i '/<attr name="android:lStar"\/>/d' $t/aar/core-1*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core \
  -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.example.mylibrary
PROPS
