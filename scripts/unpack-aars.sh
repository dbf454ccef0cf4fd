#!/usr/bin/env bash
# Puts the classes of each AAR (copied to target/aars by the pom) on the class path, and links
# the AAR resources that the SDK runs through into R classes and a resource APK for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/main-src  # the pom copies src/main/java here afresh, less the files not built yet
mkdir -p $t/classes $t/test-classes/com/android/tools $t/aar-res
for aar in $t/aars/*.aar; do
  name=$(basename "$aar" .aar)
  if [ ! -e "$t/aar-res/$name.done" ]; then
    rm -rf "$t/aar-res/$name"; mkdir -p "$t/aar-res/$name"
    unzip -qo "$aar" classes.jar 'res/*' AndroidManifest.xml -d "$t/aar-res/$name" 2>/dev/null || true
    [ -f "$t/aar-res/$name/classes.jar" ] && unzip -qo "$t/aar-res/$name/classes.jar" -d $t/classes
    touch "$t/aar-res/$name.done"
  fi
done

# R classes and resource APK: WorkManager's flags and the Play services version.
res=()
for lib in androidx.work.work-runtime com.google.android.gms.play-services-basement; do
  res+=(-S "$(ls -d $t/aar-res/$lib-*/res)")
done
mkdir -p $t/r-src
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages androidx.work:com.google.android.gms.base:com.google.android.gms.common \
  -J $t/r-src -F $t/resources.ap_
javac -nowarn -d $t/classes $(find $t/r-src -name R.java)
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.dorsavel.sdks.tracking
PROPS
