#!/usr/bin/env bash
# Documents, and regenerates, the test media of the platform stand-in (stubs/PlatformStub.java).
# The files under stubs/media/ are committed; this script is only needed to remake them.
#
# Needs: Debian's ffmpeg (libx264 + native AAC), python3 and the openssl command line tool.
# Run from anywhere: bash stubs/make-media.sh
#
# What it makes, per catalogue video (ids as in PlatformStub.java):
#   media/<id>/source.mp4 is NOT kept: a 3 s, 160x90, 15 fps H.264 (baseline) clip with a mono
#   AAC sine tone, from which
#   media/<id>/dash/      manifest.mpd + init-<rep>.m4s + seg-<rep>-<nnn>.m4s (fMP4, 1 s segments,
#                         video and audio in two adaptation sets, SegmentTemplate + SegmentTimeline)
#   media/<id>/hls/       index.m3u8 + seg-<n>.ts (MPEG-TS, 1 s segments, video+audio muxed)
#   media/<id>/captions/  WebVTT caption files with several cues
#   media/<id>/poster.png a plain solid-colour 160x90 PNG
#
# The protected video (stub-drm-1) gets DASH only, CENC-encrypted (scheme 'cenc', AES-128-CTR)
# with the fixed test key below, and its MPD declares
#   <ContentProtection schemeIdUri="urn:mpeg:dash:mp4protection:2011" value="cenc" cenc:default_KID=.../>
#   <ContentProtection schemeIdUri="urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed"><cenc:pssh>...</cenc:pssh>
# where the pssh is a version-0 Widevine 'pssh' box built here for that KID (the same box is also
# put in the init segments' moov).
#
# Why the encryption is not done by ffmpeg's mp4 muxer (-encryption_scheme cenc-aes-ctr
# -encryption_key -encryption_kid): Debian 12's ffmpeg 5.1 encrypts the samples of *fragmented*
# output (which DASH needs) but writes no per-fragment sample encryption info (no senc/saiz/saio
# in the traf; only an empty senc in the init's stbl), so the IVs are lost and the fragments can't
# be decrypted even with the key (ffmpeg -decryption_key itself rejects them: "Incorrect number of
# samples in encryption info"). So ffmpeg makes the clear fMP4 DASH segments and the small Python
# step below encrypts them as a packager does: subsample encryption for H.264 (length prefix and
# NAL header clear, whole 16-byte blocks of slice data encrypted), whole-sample encryption for AAC,
# an 8-byte IV per sample, senc+saiz+saio per traf, encv/enca sample entries with
# sinf(frma, schm 'cenc', schi/tenc). The script checks the result by decrypting it with
# ffmpeg -decryption_key and comparing the decoded frames with those of the clear segments.
set -euo pipefail

HERE="$(cd "$(dirname "$0")" && pwd)"
OUT="$HERE/media"
WORK="$(mktemp -d)"
trap 'rm -rf "$WORK"' EXIT

# Test key of the protected video. Not a secret: the stand-in's licence server refuses every
# request, so no key ever leaves it.
DRM_KEY=6b3f1e0d2c4a59687786950a1b2c3d4e
DRM_KID=9a1c5e7b3d2f40618e0b7c6d5a4f3e21

FF=(ffmpeg -hide_banner -loglevel error -y)

# make_source <out.mp4> <lavfi video source> <tone Hz>
make_source() {
  "${FF[@]}" -f lavfi -i "$2" -f lavfi -i "sine=frequency=$3:sample_rate=44100" -t 3 \
    -map 0:v -map 1:a \
    -c:v libx264 -profile:v baseline -pix_fmt yuv420p -threads 1 \
    -b:v 40k -maxrate 60k -bufsize 60k -g 15 -keyint_min 15 -sc_threshold 0 \
    -c:a aac -b:a 32k -ac 1 \
    -fflags +bitexact -flags:v +bitexact -flags:a +bitexact -map_metadata -1 \
    "$1"
}

# make_dash <source.mp4> <outdir>
make_dash() {
  mkdir -p "$2"
  "${FF[@]}" -i "$1" -map 0:v -map 0:a -c copy -f dash -seg_duration 1 \
    -use_template 1 -use_timeline 1 \
    -init_seg_name 'init-$RepresentationID$.m4s' \
    -media_seg_name 'seg-$RepresentationID$-$Number%03d$.m4s' \
    -adaptation_sets "id=0,streams=v id=1,streams=a" \
    -fflags +bitexact \
    "$2/manifest.mpd"
}

# make_hls <source.mp4> <outdir>
make_hls() {
  mkdir -p "$2"
  "${FF[@]}" -i "$1" -map 0:v -map 0:a -c copy -f hls -hls_time 1 -hls_playlist_type vod \
    -hls_segment_filename "$2/seg-%d.ts" -fflags +bitexact \
    "$2/index.m3u8"
}

# make_poster <out.png> <0xRRGGBB>
make_poster() {
  mkdir -p "$(dirname "$1")"
  "${FF[@]}" -f lavfi -i "color=c=$2:s=160x90" -frames:v 1 -pred mixed "$1"
}

rm -rf "$OUT"
mkdir -p "$OUT"

# ---- stub-clear-1: test pattern, 440 Hz, DASH + HLS, English and French captions ----
id=stub-clear-1
make_source "$WORK/$id.mp4" "testsrc2=size=160x90:rate=15" 440
make_dash "$WORK/$id.mp4" "$OUT/$id/dash"
make_hls "$WORK/$id.mp4" "$OUT/$id/hls"
make_poster "$OUT/$id/poster.png" 0x3366CC
mkdir -p "$OUT/$id/captions"
cat > "$OUT/$id/captions/en.vtt" <<'EOF'
WEBVTT

1
00:00:00.000 --> 00:00:00.900
Hello from the stand-in.

2
00:00:01.000 --> 00:00:01.900
This is the test pattern clip.

3
00:00:02.000 --> 00:00:02.500
The tone is an A at 440 hertz.

4
00:00:02.500 --> 00:00:03.000
Goodbye.
EOF
cat > "$OUT/$id/captions/fr.vtt" <<'EOF'
WEBVTT

1
00:00:00.000 --> 00:00:00.900
Bonjour de la doublure.

2
00:00:01.000 --> 00:00:01.900
Voici la mire de test.

3
00:00:02.000 --> 00:00:02.500
Le son est un la à 440 hertz.

4
00:00:02.500 --> 00:00:03.000
Au revoir.
EOF

# ---- stub-clear-2: colour bars, 660 Hz, DASH + HLS, English captions ----
id=stub-clear-2
make_source "$WORK/$id.mp4" "smptebars=size=160x90:rate=15" 660
make_dash "$WORK/$id.mp4" "$OUT/$id/dash"
make_hls "$WORK/$id.mp4" "$OUT/$id/hls"
make_poster "$OUT/$id/poster.png" 0xCC9933
mkdir -p "$OUT/$id/captions"
cat > "$OUT/$id/captions/en.vtt" <<'EOF'
WEBVTT

00:00:00.000 --> 00:00:01.000
Colour bars.

00:00:01.000 --> 00:00:02.000
A steady tone plays.

00:00:02.000 --> 00:00:03.000
End of the colour bars clip.
EOF

# ---- stub-drm-1: moving test source, 550 Hz, CENC-encrypted DASH, English captions ----
id=stub-drm-1
make_source "$WORK/$id.mp4" "testsrc=size=160x90:rate=15" 550
make_dash "$WORK/$id.mp4" "$WORK/$id-clear-dash"
make_poster "$OUT/$id/poster.png" 0x33AA55
mkdir -p "$OUT/$id/captions"
cat > "$OUT/$id/captions/en.vtt" <<'EOF'
WEBVTT

00:00:00.000 --> 00:00:01.000
This video is protected.

00:00:01.000 --> 00:00:02.000
Its licence server always refuses.

00:00:02.000 --> 00:00:03.000
So it never plays here.
EOF
mkdir -p "$OUT/$id/dash"
python3 - "$WORK/$id-clear-dash" "$OUT/$id/dash" "$DRM_KEY" "$DRM_KID" "$id" <<'PYEOF'
import base64, os, re, struct, subprocess, sys

src, dst, key_hex, kid_hex, content_id = sys.argv[1:6]
KID = bytes.fromhex(kid_hex)
WIDEVINE = bytes.fromhex("edef8ba979d64acea3c827dcd51d21ed")

# payload bytes before child boxes, for the container boxes this step walks through
CONTAINERS = {b"moov": 0, b"trak": 0, b"mdia": 0, b"minf": 0, b"stbl": 0, b"mvex": 0,
              b"moof": 0, b"traf": 0, b"stsd": 8, b"avc1": 78, b"mp4a": 28}

class Box:
    def __init__(self, typ, prefix=b"", children=None, payload=b""):
        self.typ, self.prefix, self.children, self.payload = typ, prefix, children, payload
    def find(self, typ):
        return [c for c in (self.children or []) if c.typ == typ]
    def serialize(self):
        body = self.prefix + b"".join(c.serialize() for c in self.children) \
            if self.children is not None else self.payload
        return struct.pack(">I4s", 8 + len(body), self.typ) + body

def parse(data):
    boxes, off = [], 0
    while off < len(data):
        size, typ = struct.unpack(">I4s", data[off:off + 8])
        if size < 8:
            raise ValueError("unsupported box size")
        body = data[off + 8:off + size]
        if typ in CONTAINERS:
            n = CONTAINERS[typ]
            boxes.append(Box(typ, body[:n], parse(body[n:])))
        else:
            boxes.append(Box(typ, payload=body))
        off += size
    return boxes

def full(typ, version, flags, body):
    return Box(typ, payload=struct.pack(">I", (version << 24) | flags) + body)

def varint(n):
    out = b""
    while True:
        b = n & 0x7F
        n >>= 7
        out += bytes([b | (0x80 if n else 0)])
        if not n:
            return out

# Widevine PSSH data (WidevinePsshData protobuf): algorithm=AESCTR(1), key_id, provider,
# content_id, protection_scheme='cenc'
def field_bytes(num, value):
    return varint((num << 3) | 2) + varint(len(value)) + value
pssh_data = (varint(1 << 3) + varint(1) + field_bytes(2, KID) + field_bytes(4, b"stand-in")
             + field_bytes(5, content_id.encode()) + varint(9 << 3) + varint(0x63656E63))
pssh_box = full(b"pssh", 0, 0, WIDEVINE + struct.pack(">I", len(pssh_data)) + pssh_data)
pssh_b64 = base64.b64encode(pssh_box.serialize()).decode()

def keystream(iv8, nbytes):
    blocks = (nbytes + 15) // 16
    counters = b"".join(iv8 + struct.pack(">Q", i) for i in range(blocks))
    out = subprocess.run(["openssl", "enc", "-aes-128-ecb", "-nopad", "-K", key_hex],
                         input=counters, stdout=subprocess.PIPE, check=True).stdout
    return out[:nbytes]

def xor(a, b):
    return bytes(x ^ y for x, y in zip(a, b))

def sample_entry(init_boxes):
    moov = [b for b in init_boxes if b.typ == b"moov"][0]
    stsd = moov.find(b"trak")[0].find(b"mdia")[0].find(b"minf")[0].find(b"stbl")[0].find(b"stsd")[0]
    return moov, stsd.children[0]

iv_counter = {}

def encrypt_init(name):
    boxes = parse(open(os.path.join(src, name), "rb").read())
    moov, entry = sample_entry(boxes)
    orig = entry.typ
    entry.typ = {b"avc1": b"encv", b"mp4a": b"enca"}[orig]
    tenc = full(b"tenc", 0, 0, b"\x00\x00" + b"\x01" + b"\x08" + KID)
    sinf = Box(b"sinf", b"", [Box(b"frma", payload=orig),
                             full(b"schm", 0, 0, b"cenc" + struct.pack(">I", 0x00010000)),
                             Box(b"schi", b"", [tenc])])
    entry.children.append(sinf)
    moov.children.append(pssh_box)
    open(os.path.join(dst, name), "wb").write(b"".join(b.serialize() for b in boxes))
    return orig == b"avc1"

def subsamples(sample):
    """(clear, protected) pairs for one length-prefixed H.264 sample."""
    out, off = [], 0
    while off < len(sample):
        n = struct.unpack(">I", sample[off:off + 4])[0]
        nal_type = sample[off + 4] & 0x1F
        total = 4 + n
        prot = ((n - 1) // 16) * 16 if nal_type in (1, 5) and n > 16 else 0
        out.append((total - prot, prot))
        off += total
    return out

def encrypt_segment(name, is_video, rep):
    data = bytearray(open(os.path.join(src, name), "rb").read())
    boxes, pos, starts = parse(bytes(data)), 0, []
    for b in boxes:
        starts.append(pos)
        pos += len(b.serialize())
    delta_total = 0
    for i, b in enumerate(boxes):
        if b.typ != b"moof":
            continue
        moof_start = starts[i]
        traf = b.find(b"traf")[0]
        tfhd = traf.find(b"tfhd")[0].payload
        tf_flags = struct.unpack(">I", tfhd[:4])[0] & 0xFFFFFF
        o = 8
        if tf_flags & 0x1: o += 8
        if tf_flags & 0x2: o += 4
        if tf_flags & 0x8: o += 4
        default_size = struct.unpack(">I", tfhd[o:o + 4])[0] if tf_flags & 0x10 else None
        if tf_flags & 0x1:
            raise ValueError("base_data_offset not handled")
        trun_box = traf.find(b"trun")[0]
        trun = bytearray(trun_box.payload)
        tr_flags = struct.unpack(">I", trun[:4])[0] & 0xFFFFFF
        count = struct.unpack(">I", trun[4:8])[0]
        o = 8
        data_offset_at = None
        if tr_flags & 0x1:
            data_offset_at = o
            o += 4
        if tr_flags & 0x4: o += 4
        sizes = []
        for _ in range(count):
            if tr_flags & 0x100: o += 4
            if tr_flags & 0x200:
                sizes.append(struct.unpack(">I", trun[o:o + 4])[0]); o += 4
            else:
                sizes.append(default_size)
            if tr_flags & 0x400: o += 4
            if tr_flags & 0x800: o += 4
        data_off = struct.unpack(">i", trun[data_offset_at:data_offset_at + 4])[0]
        p = moof_start + data_off
        senc_entries, aux_sizes = [], []
        for size in sizes:
            k = iv_counter.get(rep, 0)
            iv_counter[rep] = k + 1
            iv = struct.pack(">Q", ((0x5EED0000 + rep) << 32) | k)
            sample = bytes(data[p:p + size])
            if is_video:
                subs = subsamples(sample)
                prot_total = sum(s[1] for s in subs)
                ks = keystream(iv, prot_total)
                out, q, kpos = bytearray(), 0, 0
                for clear, prot in subs:
                    out += sample[q:q + clear]; q += clear
                    out += xor(sample[q:q + prot], ks[kpos:kpos + prot]); q += prot; kpos += prot
                entry = iv + struct.pack(">H", len(subs)) + b"".join(
                    struct.pack(">HI", c, pr) for c, pr in subs)
            else:
                out = xor(sample, keystream(iv, size))
                entry = iv
            data[p:p + size] = out
            senc_entries.append(entry)
            aux_sizes.append(len(entry))
            p += size
        senc = full(b"senc", 0, 2 if is_video else 0,
                    struct.pack(">I", len(sizes)) + b"".join(senc_entries))
        if is_video:
            saiz = full(b"saiz", 0, 0, b"\x00" + struct.pack(">I", len(sizes)) + bytes(aux_sizes))
        else:
            saiz = full(b"saiz", 0, 0, b"\x08" + struct.pack(">I", len(sizes)))
        saio = full(b"saio", 0, 0, struct.pack(">II", 1, 0))
        traf.children += [saiz, saio, senc]
        # saio: offset of the first IV in senc, from the start of the moof
        head = 8 + sum(len(c.serialize()) for c in b.children[:b.children.index(traf)]) + 8
        before = sum(len(c.serialize()) for c in traf.children[:traf.children.index(senc)])
        saio.payload = struct.pack(">III", 0, 1, head + before + 8 + 4 + 4)
        delta = len(saiz.serialize()) + len(saio.serialize()) + len(senc.serialize())
        struct.pack_into(">i", trun, data_offset_at, data_off + delta)
        trun_box.payload = bytes(trun)
        delta_total += delta
    # the media data was encrypted in place in 'data'; rebuild with the grown moofs
    out = bytearray()
    for i, b in enumerate(boxes):
        if b.typ == b"mdat":
            end = starts[i + 1] if i + 1 < len(starts) else len(data)
            out += data[starts[i]:end]
        elif b.typ == b"sidx":
            sidx = bytearray(b.payload)
            version = sidx[0]
            o = 4 + 4 + 4 + (8 if version == 0 else 16) + 2
            if struct.unpack(">H", sidx[o:o + 2])[0] != 1:
                raise ValueError("sidx with several references not handled")
            o += 2
            ref = struct.unpack(">I", sidx[o:o + 4])[0]
            struct.pack_into(">I", sidx, o, (ref & 0x80000000) | ((ref & 0x7FFFFFFF) + delta_total))
            b.payload = bytes(sidx)
            out += b.serialize()
        else:
            out += b.serialize()
    open(os.path.join(dst, name), "wb").write(bytes(out))

mpd = open(os.path.join(src, "manifest.mpd")).read()
video_reps = {}
for name in sorted(os.listdir(src)):
    m = re.match(r"init-(\d+)\.m4s$", name)
    if m:
        video_reps[int(m.group(1))] = encrypt_init(name)
for name in sorted(os.listdir(src)):
    m = re.match(r"seg-(\d+)-\d+\.m4s$", name)
    if m:
        rep = int(m.group(1))
        encrypt_segment(name, video_reps[rep], rep)

kid_uuid = "%s-%s-%s-%s-%s" % (kid_hex[0:8], kid_hex[8:12], kid_hex[12:16], kid_hex[16:20], kid_hex[20:32])
protection = ('\n\t\t\t<ContentProtection schemeIdUri="urn:mpeg:dash:mp4protection:2011" value="cenc" '
              'cenc:default_KID="%s" />\n'
              '\t\t\t<ContentProtection schemeIdUri="urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed">\n'
              '\t\t\t\t<cenc:pssh>%s</cenc:pssh>\n'
              '\t\t\t</ContentProtection>') % (kid_uuid, pssh_b64)
mpd = mpd.replace('xmlns="urn:mpeg:dash:schema:mpd:2011"',
                  'xmlns="urn:mpeg:dash:schema:mpd:2011"\n\txmlns:cenc="urn:mpeg:cenc:2013"', 1)
mpd = re.sub(r"(<AdaptationSet [^>]*>)", lambda m: m.group(1) + protection, mpd)
open(os.path.join(dst, "manifest.mpd"), "w").write(mpd)
print("pssh (base64):", pssh_b64)
PYEOF

# Check: the encrypted DASH decrypts with the key to the same frames as the clear DASH, and does
# not decode to them without the key. The segments are fed through a pipe: on a seekable input
# ffmpeg 5.1's mp4 demuxer reads fragments ahead and then takes the IVs of the wrong fragment.
for rep in 0 1; do
  a=$(cat "$OUT/$id/dash/init-$rep.m4s" "$OUT/$id/dash"/seg-$rep-*.m4s \
      | ffmpeg -hide_banner -loglevel error -decryption_key "$DRM_KEY" -i - -f framemd5 - | grep -v '^#' | md5sum)
  b=$(cat "$WORK/$id-clear-dash/init-$rep.m4s" "$WORK/$id-clear-dash"/seg-$rep-*.m4s \
      | ffmpeg -hide_banner -loglevel error -i - -f framemd5 - | grep -v '^#' | md5sum)
  c=$(cat "$OUT/$id/dash/init-$rep.m4s" "$OUT/$id/dash"/seg-$rep-*.m4s \
      | ffmpeg -hide_banner -loglevel quiet -i - -f framemd5 - 2>/dev/null | grep -v '^#' | md5sum || true)
  if [ "$a" != "$b" ]; then
    echo "encrypted representation $rep does not decrypt to the clear frames" >&2
    exit 1
  fi
  if [ "$c" = "$b" ]; then
    echo "representation $rep decodes without the key: not encrypted" >&2
    exit 1
  fi
done
echo "encrypted DASH of $id checked: decrypts with the key to the clear frames"

du -sh "$OUT"
find "$OUT" -type f | sort
