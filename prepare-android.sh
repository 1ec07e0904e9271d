#!/usr/bin/env bash
# Build step, run by pom.xml in generate-sources. Maven puts no AAR on a class path, so each
# AAR's classes.jar (copied to target/aar) is unpacked into target/classes, and those of the test
# AARs that Robolectric brings (androidx.test's monitor, espresso-idling-resource) into
# target/test-classes. Debian's aapt then
# links src/main/res with androidx.core's resources (CallStyle reads them) into R.java and an .ap_,
# and test_config.properties tells Robolectric where those are.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
for a in $t/aar/*.aar; do
  out=$t/classes
  case $(basename "$a") in monitor-*|espresso-*) out=$t/test-classes ;; esac
  unzip -qo "$a" classes.jar -d $t/aar/tmp
  unzip -qo $t/aar/tmp/classes.jar -d $out
done
rm -rf $t/core-res
unzip -qo $t/aar/core-1.*.aar 'res/*' -d $t/core-res
# framework-res dari Debian (API 29) belum kenal android:lStar
sed -i '/android:lStar/d' $t/core-res/res/values/values.xml
aapt package -f -m --auto-add-overlay --extra-packages androidx.core \
  -J $t/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res -S $t/core-res/res \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
printf '%s\n' "android_merged_manifest=$PWD/src/main/AndroidManifest.xml" \
  "android_resource_apk=$PWD/$t/resources.ap_" "android_custom_package=com.norlenor.kiwchat" \
  > $t/test-classes/com/android/tools/test_config.properties
