# Fetches Capacitor from npm, unpacks the AARs and compiles all resources with aapt.
set -e
cd target
[ -d package ] || { npm pack -q @capacitor/android@4.8.2; tar xzf capacitor-android-4.8.2.tgz; }
res= packages=
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf $dir && unzip -qo $aar -d $dir
  [ ! -f $dir/classes.jar ] || unzip -qo $dir/classes.jar -d classes
  if [ -d $dir/res ]; then
    sed -i 's|<id name=|<item type="id" name=|' $dir/res/values/values.xml 2>/dev/null || true
    res="$res -S $dir/res"
  fi
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)"
done
mkdir -p gen
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S ../src/main/res -S package/capacitor/src/main/res $res -A ../src/main/assets -A package/capacitor/src/main/assets \
  -F res.apk -J gen --custom-package com.getcapacitor.android --extra-packages ${packages#:}
