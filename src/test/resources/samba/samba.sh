#!/usr/bin/env bash
# The SMB peer for the tests: Debian's smbd serving a small folder on 127.0.0.1 only, with its
# own config and state under SMB_DIR, so it leaves any system smbd alone. Port SMB_PORT, 445 by
# default (jcifs-ng lists shares on 445 only). Needs root (smbd, useradd, smbpasswd).
# Usage: samba.sh start | stop. Share "media" for user "smbtest", password "smbtest-pass";
# share "locked" denies that user.
set -euo pipefail
dir=${SMB_DIR:-/tmp/streamingapp-smb}
port=${SMB_PORT:-445}
case "${1:-start}" in
stop)
    # smbd, and the RPC helper it started on demand (share listing)
    for name in smbd samba-dcerpcd; do
        pid=$(cat "$dir/run/$name.pid" 2>/dev/null) || continue
        kill "$pid" 2>/dev/null || continue
        for i in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
    done
    exit 0 ;;
esac
if [ -f "$dir/run/smbd.pid" ] && kill -0 "$(cat "$dir/run/smbd.pid")" 2>/dev/null; then
    exit 0
fi
if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
    echo "127.0.0.1:$port is taken by another server" >&2
    exit 1
fi
mkdir -p "$dir"/{run,lock,state,cache,private,log} "$dir/share/Music" "$dir/share/Videos" "$dir/locked"
yes 0123456789abcdefghijklmnopqrstuvwxyz | head -c 300000 > "$dir/share/Videos/clip.mp4" || true
cat > "$dir/smb.conf" <<CONF
[global]
    interfaces = lo
    bind interfaces only = yes
    smb ports = $port
    disable netbios = yes
    server role = standalone server
    security = user
    map to guest = never
    workgroup = WORKGROUP
    netbios name = STREAMTEST
    pid directory = $dir/run
    lock directory = $dir/lock
    state directory = $dir/state
    cache directory = $dir/cache
    private dir = $dir/private
    ncalrpc dir = $dir/run/ncalrpc
    log file = $dir/log/%m.log
    passdb backend = tdbsam:$dir/private/passdb.tdb
    load printers = no
    printing = bsd
    printcap name = /dev/null
    disable spoolss = yes
    # Off: with Samba's default (on), jcifs-ng's concurrent connections sometimes send a request
    # smbd gave no credit for ("client used more credits than granted" in its log); smbd drops it
    # and the client waits for a reply that never comes (seen in 3 of 25 fresh starts, 0 of 65 off).
    server multi channel support = no
[media]
    path = $dir/share
    read only = yes
    valid users = smbtest
[locked]
    path = $dir/locked
    read only = yes
    valid users = nobody
CONF
id smbtest >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin smbtest
chmod -R a+rX "$dir/share"
printf 'smbtest-pass\nsmbtest-pass\n' | smbpasswd -c "$dir/smb.conf" -s -a smbtest >/dev/null
smbd -D -s "$dir/smb.conf"
for i in $(seq 50); do
    (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && exit 0
    sleep 0.1
done
echo "smbd did not start on 127.0.0.1:$port" >&2
exit 1
