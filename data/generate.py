#!/usr/bin/env python3
"""Writes the game's data files r0, l0 and m into src/main/resources from the readable sources
beside it: strings.txt (the texts), menu.json (the menu script) and the tables below (which
resource slot holds what). The art is blank placeholders and the music short tunes.

Run from the repository root: python3 data/generate.py
"""
import json
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')

# r0 slots 0-12: PNG images (width, height) with a plain colour.
PNGS = {0: (200, 24), 1: (18, 54), 2: (64, 64), 3: (200, 100), 4: (32, 32), 5: (32, 32), 6: (32, 32),
        7: (32, 32), 8: (32, 32), 9: (32, 32), 10: (32, 32), 11: (32, 32), 12: (240, 40)}
# Slots 13-20: MIDI tunes (13 intro, 14 menu and game loop, 15-20 the music units), as notes.
TUNES = {13: [60, 64, 67, 72], 14: [60, 62, 64, 65, 67, 65, 64, 62], 15: [67, 69, 71, 72],
         16: [55, 55, 62, 62], 17: [64, 67, 64, 67], 18: [60, 63, 67, 70], 19: [72, 71, 69, 67],
         20: [62, 66, 69, 74]}
IMAGE_DATA = 21          # the one blank image every sprite box and image reference points at
BACKDROP = 22            # the menu backdrop behind image reference 481: as big as one image can be
BACKDROP_PALETTE = 23
WORLD = 612
PALETTES = 636
# Sprites with sub-frames (flags 0), one-frame sprites (flags 1) and image references, by the
# ids the game constructs them with.
SPRITES = [31, 34, 36, 38, 40, 42, 44, 47, 49, 52, 54, 57, 60, 63, 66, 69, 72, 75, 78, 81, 84, 86, 89,
           92, 95, 97, 100, 103, 106, 110, 113, 116, 119, 122, 126, 129, 131, 134, 142, 145, 151, 154, 157,
           159, 163, 164, 167, 172, 175, 178, 181, 184, 187, 190, 193, 197, 199, 204, 213, 219, 225, 236,
           237, 244, 248, 249, 253, 254, 255, 259, 260, 261, 263, 266, 268, 274, 277]
FRAME_SPRITES = [531, 534, 537, 540, 541, 544, 546, 548, 550, 552, 554, 556, 558, 559, 562, 566, 568, 572,
                 575, 578, 580, 581, 585, 589, 591, 594, 596, 598, 600, 602, 604, 606, 608, 609, 610, 611]
IMAGE_REFS = sorted(set(list(range(279, 346, 2)) + [346, 347, 348, 349, 350, 352, 354, 355]
                        + list(range(357, 368, 2)) + list(range(369, 396, 2)) + [396, 397, 398, 399, 400]
                        + list(range(402, 457, 2)) + [458, 460, 462, 475, 477, 479, 481, 483, 485, 487,
                                                      489, 491, 493, 495, 497, 499, 501, 503]
                        + list(range(511, 530, 2))))
SUB_FRAMES = 10          # enough for the digit sprite 236 and every frame the game sets
DIGITS = 236             # the digit sprite: sub-frame k draws digit k
DIGIT_IMAGES = [24, 25, 26, 27, 28, 29, 30, 32, 33, 35]
# 3x5 glyphs of the digits 0-9, a row a string, drawn twice the size.
GLYPHS = ['111101101101111', '010110010010111', '111001111100111', '111001111001111', '101101111001001',
          '111100111001111', '111100111101111', '111001001001001', '111101111101111', '111101111001111']
SEGMENTS = 3


def png(width, height, rgba):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = b''.join(b'\0' + bytes(rgba) * width for _ in range(height))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def midi(notes):
    events = b'\x00\xc0\x00'
    for note in notes:
        events += b'\x00\x90' + bytes([note, 80]) + b'\x60\x80' + bytes([note, 0])
    events += b'\x00\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(events)) + events)


def sprite_body(points, image=IMAGE_DATA, width=16):
    """One sub-frame's segments and its box: a blank image at the sprite's origin."""
    body = struct.pack('>BB', len(points), 1)
    for x, y in points:
        body += struct.pack('>Bhhhh', 0, width, 16, x, y)
    return body + struct.pack('>hhiB', 0, 0, image, 255)


def digit_image(glyph):
    """A white digit on a transparent ground, 6x10, as image data with RGBA pixels."""
    pixels = b''
    for y in range(10):
        for x in range(6):
            on = glyph[(y // 2) * 3 + x // 2] == '1'
            pixels += bytes((0xFF, 0xFF, 0xFF, 0xFF)) if on else bytes(4)
    return struct.pack('>hh', 6, 10) + pixels


def sprite(sid):
    if sid == 268:
        # The intro's outline: 69 points on a circle, shrinking in the second frame, placed so
        # that the morph masks (offset 150, 201) centre them.
        import math
        frames = [[(int(88 + r * math.cos(i * 2 * math.pi / 69)) - 150, int(104 + r * math.sin(i * 2 * math.pi / 69)) - 201)
                   for i in range(69)] for r in (80, 40)]
    else:
        frames = [[(k, s * 4) for s in range(SEGMENTS)] for k in range(SUB_FRAMES)]
    data = struct.pack('>bhhhh', len(frames), 16, 16, 0, 0)
    for k, points in enumerate(frames):
        if sid == DIGITS:
            # The first segment's width is the digit's advance.
            data += struct.pack('>hb', 100, -1) + sprite_body(points, DIGIT_IMAGES[k], 8)
        else:
            data += struct.pack('>hb', 100, -1) + sprite_body(points)
    return data


def frame_sprite():
    return struct.pack('>hhhh', 16, 16, 0, 0) + sprite_body([(0, 0), (8, 0), (0, 8)])


def palette_image(width, height, index):
    """An image in palette mode: its size, the Adler-32 of its scanlines, the CRC-32 of the IDAT
    chunk that SpriteAnimation.encodePng writes around them, then one palette index a pixel."""
    scanlines = (b'\0' + bytes([index]) * width) * height
    adler = struct.pack('>I', zlib.adler32(scanlines))
    length = len(scanlines)
    idat = b'IDAT\x78\x01\x01' + struct.pack('<HH', length, length ^ 0xFFFF) + scanlines + adler
    return (struct.pack('>hh', width, height) + adler + struct.pack('>I', zlib.crc32(idat))
            + bytes([index]) * (width * height))


def world():
    """Resource 612: WorldState's header, the unit definitions and the three starting slots."""
    header = struct.pack('>HHHHHHh', 256, 64, 32, 128, 256, 256, 1)
    # One event, drawn once the mood cap is lifted: type 10 queues command 0 now and then.
    header += struct.pack('>HHHhHH', 10, 1, 2000, 0, 0, 0)
    header = struct.pack('>h', len(header)) + header
    slots = {}
    for u in range(48):
        slots[u] = (0 if u < 3 else 1 if u < 6 else 2 if u < 9 else 3 if u < 12 else 6 if u < 16 else
                    7 if u < 20 else 8 if u < 23 else 9 + (u - 23) % 2 if u < 29 else 11 if u < 35 else
                    4 if u == 35 else 5 if u < 38 else 21 if u == 38 else 13 if u < 41 else
                    14 if u < 44 else 15 if u == 44 else 12)
    defs = b''
    for u in range(48):
        cost = 100 + (u % 12) * 150
        income = 2 + u % 4
        ending = 10 if u < 3 else -1      # food runs out, and its end is news for the host
        defs += struct.pack('>12h', cost, slots[u], income, income * 2, 1, 2, 0, 1, 2, 4, ending, 0)
    unlocked = {0, 3, 4, 5, 20, 29}
    blocks = b''
    for cash in (2000, 1500, 1000):
        blocks += b''.join(struct.pack('>h', 1 if u in unlocked else 0) for u in range(48))
        blocks += struct.pack('>iiii', cash << 8, 0, 256, 0)
    return header + struct.pack('>h', 0) + defs + struct.pack('>h', 112) + blocks


def r0():
    slots = [b'\0'] * 637
    for sid, (w, h) in PNGS.items():
        slots[sid] = png(w, h, (0x30, 0x40, 0x60, 0xFF) if sid != 1 else (0xFF, 0xFF, 0xFF, 0xFF))
    for sid, notes in TUNES.items():
        slots[sid] = midi(notes)
    slots[IMAGE_DATA] = struct.pack('>hh', 16, 16) + bytes((0x90, 0xA0, 0xB0, 0xFF)) * 256
    for sid, glyph in zip(DIGIT_IMAGES, GLYPHS):
        slots[sid] = digit_image(glyph)
    for sid in SPRITES:
        slots[sid] = sprite(sid)
    for sid in FRAME_SPRITES:
        slots[sid] = frame_sprite()
    for sid in IMAGE_REFS:
        slots[sid] = struct.pack('>iB', IMAGE_DATA, 255)
    slots[WORLD] = world()
    slots[BACKDROP] = palette_image(240, 65535 // 241, 1)
    slots[BACKDROP_PALETTE] = bytes((0, 0, 0, 0xF4, 0xEE, 0xD8))
    slots[481] = struct.pack('>iB', BACKDROP, 0)
    slots[PALETTES] = struct.pack('>ii', 1, BACKDROP_PALETTE)
    offsets, pos = [], 638 * 4
    for data in slots:
        offsets.append(pos)
        pos += len(data)
    return struct.pack('>638i', *(offsets + [pos])) + b''.join(slots)


def utf(text):
    data = text.encode('utf-8')
    return struct.pack('>H', len(data)) + data


def l0():
    texts = {}
    for line in open(os.path.join(HERE, 'strings.txt'), encoding='utf-8'):
        if line.strip() and not line.startswith('#'):
            sid, text = line.rstrip('\n').split('\t', 1)
            texts[int(sid)] = text
    assert sorted(texts) == list(range(209)) and all(texts.values())
    head = b'\0' * 7 + utf('English')
    records = [utf(texts[i]) for i in range(209)]
    offsets, pos = [], len(head) + 209 * 4
    for record in records:
        offsets.append(pos)
        pos += len(record)
    return head + struct.pack('>209i', *offsets) + b''.join(records)


def m():
    menu = json.load(open(os.path.join(HERE, 'menu.json')))
    steps = menu['steps']
    records = {}
    for sid, r in menu['records'].items():
        data = struct.pack('>BBB', r['mode'], r['primary'], r['secondary'])
        if r['mode'] in (0, 1, 2, 3):
            data += struct.pack('>Bh', r['layout'], r['title'])
        if r['mode'] in (0, 1, 3):
            data += struct.pack('>ibB', r['image'], r['hideTitle'], len(r['commands']))
            data += b''.join(struct.pack('>hB', label, kind) for label, kind in r['commands'])
        if r['mode'] == 0:
            items = r['items']
            options = sum(len(i.get('options', [])) for i in items)
            params = sum(len(i.get('params', [])) for i in items)
            data += struct.pack('>BBB', len(items), options, params)
            for i in items:
                data += struct.pack('>BBhiBB', i.get('flag', 0), 1 if i.get('hideable') else 0, i['label'], -1,
                                    i.get('target', 0), i['ops'])
                opts = i.get('options', [])
                data += struct.pack('>B', len(opts))
                if opts:
                    data += struct.pack('>B', i['var']) + b''.join(struct.pack('>h', o) for o in opts)
                data += struct.pack('>B', len(i.get('params', []))) + bytes(i.get('params', []))
        if r['mode'] == 1:
            data += struct.pack('>hBB', r['body'], r['ops'], 0)
        records[int(sid)] = data
    tail = b''.join(struct.pack('>i', int(c, 16)) for c in menu['colours']) + struct.pack('>h', 0)
    tail += b''.join(struct.pack('>B', len(k)) + k.encode('latin-1') for k in menu['keyLabels'])
    # Step L's record starts at 2L + 1 + rel[L]; the records follow the header in step order.
    body, where = b'', {}
    start = 1 + 2 * steps + len(tail)
    for sid in sorted(records):
        where[sid] = start + len(body)
        body += records[sid]
    rel = [where.get(L, where[4]) - (2 * L + 1) for L in range(1, steps + 1)]
    data = struct.pack('>B', steps) + struct.pack('>%dh' % steps, *rel) + tail + body
    assert len(data) <= 615, len(data)
    # ScriptScreen reads the script as one 615-byte block.
    return data.ljust(615, b'\0')


def online_p():
    """The p preferences of the online form: leaderboard on (tag 3) at the stand-in server's
    address (tag 4), play-time tracking on (tag 6), the request's hint and subtitle (tags 1, 2)
    and the phone number prefix (tag 8)."""
    def tag(t, value):
        return bytes([t]) + (utf(value) if isinstance(value, str) else bytes([value]))
    return (tag(1, 'party') + tag(2, '1') + tag(3, 1) + tag(4, 'http://localhost:8765/') + tag(6, 1)
            + tag(8, '44'))


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    for name, make in (('r0', r0), ('l0', l0), ('m', m)):
        with open(os.path.join(OUT, name), 'wb') as out:
            out.write(make())
    # Kept out of the build: the online form goes on the run's classpath (see the README).
    os.makedirs(os.path.join(HERE, 'online'), exist_ok=True)
    with open(os.path.join(HERE, 'online', 'p'), 'wb') as out:
        out.write(online_p())
