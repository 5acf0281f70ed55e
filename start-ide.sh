#!/usr/bin/env bash
# Starts an Eclipse IDE workbench (product org.eclipse.platform.ide) with the plug-in, from the
# bundles that the build collects in ide/target/repository/plugins (built first if missing). Its
# arguments go to the JVM, e.g. -Diagentbridge.port=39100 -Duser.home=/tmp/h. The workspace and
# configuration lie under IDE_AREA (default ide/target/run). Without a display, it runs under
# xvfb-run.
set -eu
cd "$(dirname "$0")"
plugins=$PWD/ide/target/repository/plugins
area=${IDE_AREA:-$PWD/ide/target/run}
[ -d "$plugins" ] || ./mvnw -B -q -DskipTests verify
mkdir -p "$area/configuration"

bundles=
for jar in "$plugins"/*.jar; do
	id=$(basename "$jar"); id=${id%%_*}
	case $id in
		org.eclipse.osgi|org.eclipse.equinox.launcher) continue ;;
		org.apache.felix.scr|org.eclipse.equinox.common|org.eclipse.equinox.event) start=@2:start ;;
		org.eclipse.core.runtime) start=@start ;;
		*) start= ;;
	esac
	bundles=$bundles${bundles:+,}reference:file:$jar$start
done
cat > "$area/configuration/config.ini" <<INI
osgi.bundles=$bundles
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
eclipse.product=org.eclipse.platform.ide
INI

run=()
[ -n "${DISPLAY:-}" ] || run=(xvfb-run -a)
exec "${run[@]}" java "$@" -jar "$plugins"/org.eclipse.equinox.launcher_*.jar \
	-configuration "$area/configuration" -data "$area/workspace" -consolelog
