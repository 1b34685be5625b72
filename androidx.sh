#!/bin/bash
# Build step (run by Maven in generate-sources): fetches the androidx AARs with no transitive
# dependencies, puts their classes into target/classes (test ones into target/test-classes),
# compiles the app's resources with theirs into target/resources.ap_ and compiles their R classes.
set -e
A=target/aar
LISTA="androidx.activity 1.9.3 aar activity activity-compose activity-ktx
androidx.annotation 1.4.1 aar annotation-experimental
androidx.annotation 1.8.1 jar annotation-jvm
androidx.arch.core 2.2.0 jar core-common
androidx.arch.core 2.2.0 aar core-runtime
androidx.autofill 1.0.0 aar autofill
androidx.collection 1.4.4 jar collection-jvm collection-ktx
androidx.compose.material 1.6.0 aar material-icons-core-android
androidx.compose.material3 1.3.1 aar material3-android
androidx.compose.animation 1.7.0 aar animation-android animation-core-android
androidx.compose.foundation 1.7.0 aar foundation-android foundation-layout-android
androidx.compose.material 1.7.0 aar material-ripple-android
androidx.compose.ui 1.7.0 aar ui-android ui-geometry-android ui-graphics-android ui-text-android ui-unit-android ui-util-android
androidx.compose.runtime 1.7.1 aar runtime-android runtime-saveable-android
androidx.concurrent 1.1.0 jar concurrent-futures concurrent-futures-ktx
androidx.core 1.13.1 aar core core-ktx
androidx.customview 1.0.0 aar customview-poolingcontainer
androidx.emoji2 1.3.0 aar emoji2
androidx.graphics 1.0.1 aar graphics-path
androidx.interpolator 1.0.0 aar interpolator
androidx.lifecycle 2.8.7 jar lifecycle-common-java8 lifecycle-common-jvm
androidx.lifecycle 2.8.7 aar lifecycle-livedata lifecycle-livedata-core lifecycle-livedata-core-ktx lifecycle-process lifecycle-service lifecycle-viewmodel-ktx lifecycle-viewmodel-savedstate lifecycle-runtime-android lifecycle-runtime-compose-android lifecycle-runtime-ktx-android lifecycle-viewmodel-android
androidx.profileinstaller 1.3.1 aar profileinstaller
androidx.room 2.5.0 jar room-common
androidx.room 2.5.0 aar room-ktx room-runtime
androidx.savedstate 1.2.1 aar savedstate savedstate-ktx
androidx.sqlite 2.3.0 aar sqlite sqlite-framework
androidx.startup 1.1.1 aar startup-runtime
androidx.tracing 1.1.0 aar tracing
androidx.versionedparcelable 1.1.1 aar versionedparcelable
androidx.work 2.9.1 aar work-runtime
com.google.guava 1.0 jar listenablefuture
org.jetbrains.kotlinx 0.17.0 jar atomicfu-jvm
androidx.work 2.9.1 aar:test work-testing
androidx.test 1.6.1 aar:test core
androidx.test 1.7.1 aar:test monitor
androidx.test.espresso 3.7.0 aar:test espresso-idling-resource"

if [ ! -f $A/hecho ]; then
  rm -rf $A; mkdir -p $A
  deps=$(while read g v t as; do for a in $as; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${t%:*}</type>"
    [ "$t" = aar:test ] && echo "<scope>test</scope>"
    echo "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done; done <<< "$LISTA")
  echo "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>$deps</dependencies></project>" > $A/pom.xml
  (cd $A && mvn -B -q dependency:copy-dependencies -Dmdep.useSubDirectoryPerScope=true -DoutputDirectory=.)
  for s in compile test; do
    dest=target/classes; [ $s = test ] && dest=target/test-classes
    mkdir -p $dest
    for f in $A/$s/*.jar; do [ -f "$f" ] && unzip -qo "$f" -d $dest; done
    for f in $A/$s/*.aar; do
      d=$A/$s/$(basename "$f" .aar); unzip -qo "$f" -d "$d"
      for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $dest; done
    done
  done
  # aapt v1 reads neither aapt2's <id name=""/> nor the attribute android:lStar.
  sed -i -e 's|<id name=|<item type="id" name=|g' -e '/"android:lStar"/d' $A/compile/*/res/values*/*.xml
  touch $A/hecho
fi

res=$(for r in $A/compile/*/res; do echo -S $r; done)
pkgs=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $A/compile/*/AndroidManifest.xml | sort -u | paste -sd:)
rm -rf $A/gen; mkdir -p $A/gen
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res \
  -J $A/gen --extra-packages "$pkgs" -F target/resources.ap_
rm $A/gen/com/velvavex/instaladorlg/R.java   # the app's own R.java is src/main/java's
javac -nowarn -d target/classes $(find $A/gen -name R.java)
