#!/bin/sh
# Stand-in for the Update Manager bootstrapper. start.sh appends the Update Manager stand-in
# (UpdateManager.java) after the last line; "sh UpdateManagerBootstrap.sh --accept-license -d DIR"
# installs it into DIR, with its launcher bin/UpdateManagerCMD.sh and the log logs/launcher.log.
dir=
while [ $# -gt 0 ]; do
    case "$1" in
        -d) dir=$2; shift 2 ;;
        --accept-license) shift ;;
        *) echo "Unknown option $1" >&2; exit 2 ;;
    esac
done
[ -n "$dir" ] || { echo "Usage: $0 --accept-license -d DIR" >&2; exit 2; }
mkdir -p "$dir/bin" "$dir/logs" "$dir/UpdateManager/logs/debug" || exit 1
sed '1,/^#__UPDATE_MANAGER_SOURCE__$/d' "$0" > "$dir/UpdateManager/UpdateManager.java" || exit 1
cat > "$dir/bin/UpdateManagerCMD.sh" <<'LAUNCHER'
#!/bin/sh
home=$(cd "$(dirname "$0")/.." && pwd)
exec java "$home/UpdateManager/UpdateManager.java" -home "$home" "$@"
LAUNCHER
echo "$(date) Update Manager installed into $dir" >> "$dir/logs/launcher.log"
echo "Update Manager installed into $dir"
exit 0
#__UPDATE_MANAGER_SOURCE__
