#!/usr/bin/env bash
# Builds the plug-in, gets the Eclipse 4.38 IDE from Maven Central and starts it with the plug-in,
# under $DISPLAY, or under Xvfb when there is none.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
mvn -B -q -P ide package dependency:copy-dependencies -DskipTests -DincludeScope=runtime -DoutputDirectory="$T/ide"
cd "$T/ide"
# grep reads the whole manifest: with pipefail, grep -q would fail the pipe on large ones.
bundle() { unzip -p "$1" META-INF/MANIFEST.MF | grep Bundle-SymbolicName >/dev/null; }
cat > "$T/wrap.bnd" <<'BND'
Export-Package: *;version=${Bundle-Version}
Import-Package: *;resolution:=optional
-noimportjava: true
BND
# Plain jars that the CSS engine needs as bundles.
for p in batik-css:org.apache.batik.css batik-util:org.apache.batik.util batik-i18n:org.apache.batik.i18n \
    batik-constants:org.apache.batik.constants xmlgraphics-commons:org.apache.xmlgraphics xml-apis-ext:org.w3c.css.sac; do
  j=$(ls "${p%%:*}"-[0-9]*.jar)
  bundle "$j" && continue
  v=${j#"${p%%:*}"-}
  java -jar biz.aQute.bnd-*.jar wrap -b "${p#*:}" -v "${v%.jar}" -p "$T/wrap.bnd" -o "$j.bar" "$j"
  mv "$j.bar" "$j"
done
mkdir -p "$T/configuration"
bundles=()
for j in "$T"/*.jar *.jar; do
  case $j in org.eclipse.osgi-*|*launcher*|biz.aQute*) continue ;; esac
  bundle "$j" || continue
  case $j in
    org.eclipse.equinox.common-*|org.apache.felix.scr-*|org.eclipse.equinox.event-*) s=@2:start ;;
    org.eclipse.core.runtime-*) s=@start ;;
    *) s= ;;
  esac
  bundles+=("reference:file:$(realpath "$j")$s")
done
cat > "$T/configuration/config.ini" <<INI
osgi.bundles=$(IFS=,; echo "${bundles[*]}")
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
INI
if [ -z "${DISPLAY:-}" ]; then
  Xvfb :99 & export DISPLAY=:99
fi
GSETTINGS_BACKEND=memory exec java -Dosgi.framework=file:"$(realpath org.eclipse.osgi-*.jar)" -jar org.eclipse.equinox.launcher-*.jar \
  -configuration "$T/configuration" -data "$T/workspace" -consoleLog -clean
