#!/usr/bin/env bash
# Runs in Maven's generate-sources phase, after maven-dependency-plugin copied every AAR to
# target/aar/{main,test}/<groupId>.<artifactId>-<version>.aar. It
#  1. unzips each AAR next to it and extracts each AAR's classes.jar (and libs/*.jar) into target/classes (test AARs: target/test-classes),
#     which puts them on Maven's compile and test class paths;
#  2. links the app's res/ with every AAR's res/ using Debian's aapt (packages aapt, android-framework-res)
#     into target/android/resources.ap_ and writes R.java for the app and for every library package;
#  3. writes com/android/tools/test_config.properties, which tells Robolectric where the manifest,
#     the resource apk and the assets are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || {
  echo "android-res.sh: needs Debian's aapt and android-framework-res (apt-get install aapt android-framework-res)" >&2
  exit 1
}

# 1. classes
mkdir -p $T/classes $T/test-classes
for scope in main test; do
  dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
  for a in $T/aar/$scope/*.aar; do
    d=${a%.aar}/
    if [ "$a" -nt "$d" ]; then
      rm -rf "$d"; unzip -qo "$a" -d "$d"
      # aapt 1 (Android 10) predates two things that newer AARs use in res/values:
      #  <id name="x"/> (only <item type="id" name="x"/> is known) and android:lStar (API 31 attr)
      if [ -f "$d/res/values/values.xml" ]; then
        sed -i -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
               -e '/<attr name="android:lStar"\/>/d' "$d/res/values/values.xml"
      fi
    fi
    for j in "$d"classes.jar "$d"libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d $dest; fi
    done
  done
  rm -f $dest/module-info.class $dest/META-INF/MANIFEST.MF
done

# 2. resources: app first (highest priority), then libraries; libraries' R classes get the same ids
res_args=(-S src/main/res)
pkgs=()
for d in $T/aar/main/*/ $T/aar/test/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res_args+=(-S "$d/res")
  if [ -f "$d/R.txt" ] && [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
rm -rf $T/generated-sources/r $T/android && mkdir -p $T/generated-sources/r $T/android/r
# aapt 1 (Android 10) knows no remoteMessaging/microphone service types: it links a copy without them
# (Robolectric reads the real manifest, see step 3)
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $T/android/AndroidManifest.xml
aapt package -f --auto-add-overlay --no-version-vectors \
  -M $T/android/AndroidManifest.xml "${res_args[@]}" "${assets[@]}" -I "$FRAMEWORK" \
  -J $T/android/r -F $T/android/resources.ap_
# Debian's aapt writes R.java flat into -J (and --extra-packages overwrite each other), so write
# one copy per library package ourselves (the app's own im.bridge.kmp.R is in src): with non-namespaced
# resources all R classes hold the same ids.
for p in $(printf '%s\n' "${pkgs[@]}" | sort -u); do
  mkdir -p "$T/generated-sources/r/${p//.//}"
  sed "s/^package .*;/package $p;/" $T/android/r/R.java > "$T/generated-sources/r/${p//.//}/R.java"
done

# 3. Robolectric's build-system hook
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/android/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=$app_pkg
EOF
