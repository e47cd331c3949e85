#!/usr/bin/env python3
"""Writes the game's data paks into src/main/resources/ (placeholder art, silent sounds, small content).

Pak = DataOutputStream layout: short count, then per entry UTF name, int length, raw bytes.
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
GREY = (0x80, 0x80, 0x80)


def png(w, h, rgb=GREY):
    """One flat opaque colour, RGB 8-bit."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = (b'\0' + bytes(rgb) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def wav(samples=800, rate=8000):
    """Silent PCM, mono, 8-bit (silence = 0x80)."""
    fmt = struct.pack('<HHIIHH', 1, 1, rate, rate, 1, 8)
    body = b'WAVE' + b'fmt ' + struct.pack('<I', 16) + fmt + b'data' + struct.pack('<I', samples) + b'\x80' * samples
    return b'RIFF' + struct.pack('<I', len(body)) + body


def midi():
    """Format 0, one track holding only end-of-track."""
    track = b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def text(s):
    """Script/ini text: UTF-8, script lines end with CR."""
    return s.strip('\n').replace('\n', '\r').encode('utf-8')


def table(rows):
    """arm.g / sk.g: short count, then 10 signed big-endian shorts per row."""
    return struct.pack('>h', len(rows)) + b''.join(struct.pack('>10h', *r) for r in rows)


def ini(pairs):
    """arm.ini / sk.ini: name,desc, pairs, every field ended by a comma."""
    return ''.join(name + ',' + desc + ',' for name, desc in pairs).encode('utf-8')


def s8(s):
    return s.encode('ascii').ljust(8, b' ')


def spr(records):
    """x.spr: 2-byte header (record count), then 44-byte records (Actor.java)."""
    out = struct.pack('>h', len(records))
    for (motion, hp, power, defense, w, h, step, contact, sheet, script, name) in records:
        out += struct.pack('>bbHHHHbbbbbbbbbb', 0, motion, hp, hp, power, defense, w, h, 0, 1, step,
                           1 if contact else 0, 1, 20, 14, 13)  # hit box: Actor makes it x+1..15, y+16..31 (2nd tile row)
        out += s8(sheet) + s8(script) + s8(name)
    return out


def gamemap(w, h, events, floor=1, wall=-2):
    """Map file: w, h, tile w/h, cells (layer0, layer1), events (pos, name), mapType (floor value).
    Border cells are walls (negative = blocked, drawn as tile |v|-1)."""
    out = struct.pack('>bbbb', w, h, 16, 16)
    for y in range(h):
        for x in range(w):
            out += struct.pack('>bb', wall if x in (0, w - 1) or y in (0, h - 1) else floor, 0)
    out += struct.pack('>b', len(events))
    for (x, y), name in events:
        out += struct.pack('>hb', y * w + x, len(name)) + name.encode('ascii')
    return out + struct.pack('>b', floor)


def pak(name, entries):
    out = struct.pack('>h', len(entries))
    for ename, data in entries.items():
        encoded_name = ename.encode('utf-8')
        out += struct.pack('>H', len(encoded_name)) + encoded_name + struct.pack('>i', len(data)) + data
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(out)


# ---- items: type, raw-add flag, price, level, +hp, +mp, +atk, +def, +hit, +maxhp (ids 0..34) ----
ITEMS = [
    ('小红药', '恢复50生命', (0, 0, 20, 0, 50, 0, 0, 0, 0, 0)),
    ('大红药', '恢复150生命', (0, 0, 60, 0, 150, 0, 0, 0, 0, 0)),
    ('小蓝药', '恢复50法力', (0, 0, 20, 0, 0, 50, 0, 0, 0, 0)),
    ('大蓝药', '恢复150法力', (0, 0, 60, 0, 0, 150, 0, 0, 0, 0)),
    ('回复药', '恢复生命和法力', (0, 0, 100, 0, 100, 100, 0, 0, 0, 0)),
    ('回城卷轴', '回到营地', (5, 0, 10, 0, 0, 0, 0, 0, 0, 0)),   # kind 5: town portal
    ('宝石', '可以卖钱', (0, 0, 200, 0, 0, 0, 0, 0, 0, 0)),
]
# equipment categories 1..7 (ids 7-9, 10-12, 13-15, 16-21, 22-25, 26-31, 32-34), column of the bonus
KINDS = [('头盔', 3, 7), ('项链', 3, 8), ('戒指', 3, 8), ('法杖', 6, 6), ('法袍', 4, 7), ('护盾', 6, 7), ('靴子', 3, 9)]
for kind, count, col in KINDS:
    for t in range(count):
        row = [0, 1, 50 * (t + 1), 2 * t, 0, 0, 0, 0, 0, 0]
        row[col] = 5 * (t + 1)
        ITEMS.append(('%s%d' % (kind, t + 1), '装备', tuple(row)))

# ---- skills: -, kind, prereq, level, max level, MP, value, growth %, effect, cast ms (keys 1-8) ----
SKILLS = [
    ('治疗术', '恢复生命', (0, 0, 999, 0, 10, 10, 50, 10, 1, 400)),
    ('魔法盾', '减少伤害', (0, 0, 999, 1, 10, 10, 0, 0, 0, 400)),
    ('火球术', '发射火球', (0, 2, 999, 0, 10, 5, 30, 10, 0, 400)),
    ('冰箭', '多支冰箭', (0, 2, 2, 2, 10, 8, 25, 10, 0, 400)),
    ('流星', '天降流星', (0, 2, 3, 3, 10, 10, 30, 10, 0, 400)),
    ('火环', '环绕火球', (0, 2, 2, 3, 10, 12, 20, 10, 0, 400)),
    ('双重射击', '两道光束', (0, 2, 3, 4, 10, 12, 30, 10, 0, 400)),
    ('新星', '十六方向', (0, 2, 6, 5, 10, 20, 30, 10, 0, 400)),
]

# ---- actors: motion, hp, power, defense, w, h, step, contact, sheet, contact script, name ----
ACTORS = [
    (1, 200, 10, 5, 16, 39, 6, False, 'rl.png', '', 'hero'),     # 0 player (frames from /rl.png)
    (1, 30000, 0, 0, 16, 32, 0, True, 'npc.png', 'sh.s', 'shop'),  # 1 shopkeeper
    (1, 30000, 0, 0, 16, 32, 0, True, 'npc.png', 'e.s', 'elder'),  # 2 elder
    (1, 100, 20, 2, 16, 32, 2, True, 'mon.png', 'm.s', 'slime'),   # 3 monster
    (1, 30000, 0, 0, 16, 32, 0, True, 'po.png', 'p.s', 'portal'),  # 4 portal (hard-coded type)
]

SCRIPTS_CO = {
    '/var.s': '7s,0\n7gift,0',
    '/start.s': 'H法师营地\nM/1.pak\n9s=0\nO0\nO2\nO6\na\n6/1.s',  # gifts once: the portal runs it again
    '/end.s': 'V\n4你倒下了，回到营地休整。,1500\n6/1.s',
}
SCRIPTS_1 = {
    '/1.s': 'H法师营地\nM/1.pak\n3/1.m,/1.png\n0 7,8\n>d\n<1,d,4,4\n<2,d,10,4\nf\n8s,1\nI\n4欢迎来到法师营地。,2000',
    '/2.s': 'H荒芜大地\nM/1.pak\n3/2.m,/2.png\n0 2,6\n>r\n<3,l,10,4\n<3,l,14,8\n<3,u,8,11\n8s,2\nI\n4小心怪物！,1500',
    '/sh.s': '4店主：欢迎光临！,1000\nG',
    '/e.s': '4长老：荒芜大地的道路已为你打开。,1500\n8s,2\n8s,1\ni',
    '/ev.s': '9gift=0\n4你在地上发现了一个包裹。,1500\nO16,true\nO22,true\n8gift,1\na',
    '/go1.s': '6/1.s',
    '/go2.s': '6/2.s',
    '/m.s': ';',
    '/p.s': 'g',
}

os.makedirs(OUT, exist_ok=True)
pak('au.pak', {'/bg.mid': midi(), '/m1.wav': wav(), '/m3.wav': wav(), '/de.wav': wav()})
pak('ma.pak', {'/mo.png': png(120, 60), '/sp.png': png(120, 60), '/m8.png': png(120, 60)})
pak('oe.pak', {
    '/m.png': png(176, 208), '/fire1.png': png(16, 16), '/fire2.png': png(16, 16),
    '/mbg.png': png(100, 22), '/a.png': png(16 * 35, 16), '/q.png': png(28 * 3, 28),
    '/bar.png': png(176, 20), '/ad.png': png(8, 8), '/r.png': png(24, 24),
    '/x.spr': spr(ACTORS),
    '/arm.g': table([r for _, _, r in ITEMS]), '/arm.ini': ini([(n, d) for n, d, _ in ITEMS]),
    '/sk.g': table([r for _, _, r in SKILLS]), '/sk.ini': ini([(n, d) for n, d, _ in SKILLS]),
})
co = {
    # effect sheets: cell size x cell count (Effect.spawnDelays/offsets)
    '/m2.png': png(15 * 2, 15), '/m3.png': png(7 * 3, 18), '/m4.png': png(20 * 6, 35),
    '/m5.png': png(21 * 4, 22), '/m6.png': png(26 * 2, 26), '/m7.png': png(30 * 3, 30),
    '/mf1.png': png(22 * 2, 33),
    # actors: player strip, heal and shield overlays, NPC/monster sheets (3 cells: front, left, back)
    '/rl.png': png(173, 39), '/m0.png': png(45 * 3, 45), '/m1.png': png(38 * 6, 12),
    '/npc.png': png(16 * 3, 32), '/mon.png': png(16 * 3, 32, (0x60, 0x60, 0x60)), '/po.png': png(16 * 3, 32),
    # light masks: opaque grey, red channel 0x40 = a weak tint
    '/ma0.png': png(40, 20, (0x40,) * 3), '/ma1.png': png(30, 30, (0x40,) * 3), '/ma2.png': png(30, 30, (0x40,) * 3),
    # UI: skill icons (8), menu icons (5), skill screen, help, bag, ranking
    '/mf.png': png(16 * 8, 16), '/i.png': png(16 * 5, 16), '/sk.png': png(78, 98), '/mk.png': png(15, 15),
    '/help.png': png(176, 208), '/p.png': png(24, 40), '/mn.png': png(16, 12), '/tt.png': png(40, 16),
    '/uc.png': png(27 * 2, 18), '/scte.png': png(140, 12), '/scli.png': png(20, 4), '/scre.png': png(60, 12),
    '/num.png': png(6 * 11, 8),
}
co.update({k: text(v) for k, v in SCRIPTS_CO.items()})
pak('co.pak', co)
level = {
    '/1.m': gamemap(16, 14, [((7, 11), 'ev.s'), ((14, 9), 'go2.s')]), '/1.png': png(32, 16, (0xA0, 0xA0, 0xA0)),
    '/2.m': gamemap(20, 14, [((1, 7), 'go1.s')]), '/2.png': png(32, 16, (0x90, 0x90, 0x70)),
}
level.update({k: text(v) for k, v in SCRIPTS_1.items()})
pak('1.pak', level)
