# Run by Maven: unpacks the AARs (classes into target/classes); aapt links all res and assets into
# target/app.apk, which Robolectric loads, and writes R for Capacitor and the libraries.
set -e
capacitor=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $capacitor/res)
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf $dir
  unzip -q $aar -d $dir
  [ ! -f $dir/classes.jar ] || unzip -qo $dir/classes.jar -d target/classes
  [ -d $dir/res ] || continue
  # aapt v1 takes ids in values only as <item type="id">.
  grep -rl '<id name=' $dir/res | xargs -r sed -i 's#<id name=\("[^"]*"\)[^>]*>#<item type="id" name=\1/>#g'
  res+=(-S $dir/res)
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -A $capacitor/assets -I /usr/share/android-framework-res/framework-res.apk -F target/app.apk \
  -J target/generated-sources/r --custom-package com.getcapacitor.android --extra-packages ${packages#:}
