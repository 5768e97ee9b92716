#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources: placeholder art made of flat-colour
shapes, a blank music file, and the level files m0.png ... m6.png as MapRenderer.load reads them.
Run from the repository root: python3 tools/make_resources.py"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def chunk(kind, data):
	return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


class Sheet:
	"""Frames drawn with palette indices; index 0 is transparent."""

	def __init__(self):
		self.palette = [(0, 0, 0)]
		self.frames = []

	def colour(self, rgb):
		if rgb not in self.palette:
			self.palette.append(rgb)
		return self.palette.index(rgb)

	def frame(self, width, height, dx=0, dy=0):
		pixels = [[0] * width for _ in range(height)]
		self.frames.append((width, height, dx, dy, pixels))
		return Canvas(self, pixels)

	def shared(self):
		plte = b''.join(bytes(c) for c in self.palette)
		return chunk(b'PLTE', plte) + chunk(b'tRNS', b'\x00')

	@staticmethod
	def idat(pixels):
		raw = b''.join(b'\x00' + bytes(row) for row in pixels)
		return chunk(b'IDAT', zlib.compress(raw, 9))

	@staticmethod
	def ihdr(width, height):
		return struct.pack('>IIBBBBB', width, height, 8, 3, 0, 0, 0)

	def png(self, index=0):
		width, height, _, _, pixels = self.frames[index]
		return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', self.ihdr(width, height)) + self.shared()
			+ self.idat(pixels) + chunk(b'IEND', b''))

	def sheet(self):
		"""SpriteSheet's format: frame count, 12 bytes a frame, shared length and data, frame data."""
		shared = self.shared()
		datas = [self.idat(f[4]) for f in self.frames]
		offset = 1 + 12 * len(self.frames) + 2 + len(shared)
		table = bytes([len(self.frames)])
		for (width, height, dx, dy, _), data in zip(self.frames, datas):
			crc = zlib.crc32(b'IHDR' + self.ihdr(width, height))
			table += struct.pack('>BBHHbbI', width, height, offset, len(data), dx, dy, crc)
			offset += len(data)
		assert offset < 32768 and len(self.frames) < 128
		return table + struct.pack('>H', len(shared)) + shared + b''.join(datas)


class Canvas:
	def __init__(self, sheet, pixels):
		self.sheet = sheet
		self.pixels = pixels

	def put(self, x, y, index):
		if 0 <= y < len(self.pixels) and 0 <= x < len(self.pixels[0]):
			self.pixels[y][x] = index

	def rect(self, x, y, w, h, rgb):
		c = self.sheet.colour(rgb)
		for j in range(y, y + h):
			for i in range(x, x + w):
				self.put(i, j, c)
		return self

	def ellipse(self, x, y, w, h, rgb):
		c = self.sheet.colour(rgb)
		for j in range(h):
			for i in range(w):
				if ((i + 0.5) / w - 0.5) ** 2 + ((j + 0.5) / h - 0.5) ** 2 <= 0.25:
					self.put(x + i, y + j, c)
		return self

	def diamond(self, w, h, rgb, border):
		c, b = self.sheet.colour(rgb), self.sheet.colour(border)
		for j in range(h):
			for i in range(w):
				d = abs(i + 0.5 - w / 2) / (w / 2) + abs(j + 0.5 - h / 2) / (h / 2)
				if d <= 1:
					self.put(i, j, b if d > 0.85 else c)
		return self

	def triangle(self, w, h, rgb):
		c = self.sheet.colour(rgb)
		for j in range(h):
			for i in range(w * (h - abs(2 * j - h + 1)) // h):
				self.put(i, j, c)
		return self


def figure(canvas, body, head=(240, 200, 160), mark=None, walking=False):
	"""A standing person in a 16 by 26 frame, with a dark mark on the side it faces."""
	canvas.ellipse(4, 0, 8, 8, head)
	canvas.rect(3, 8, 10, 11, body)
	canvas.rect(4 if not walking else 2, 19, 3, 7, (60, 60, 90))
	canvas.rect(9 if not walking else 11, 19, 3, 7, (60, 60, 90))
	if mark is not None:
		canvas.rect(mark[0], mark[1], 3, 3, (20, 20, 20))
	return canvas


# Where the facing mark sits for frames 0-7: left, up, right, down, each standing then walking.
MARKS = [(0, 12), (0, 12), (6, 0), (6, 0), (13, 12), (13, 12), (6, 15), (6, 15)]
TILES = [(70, 150, 70), (200, 170, 110), (170, 120, 70), (60, 110, 210), (130, 130, 140),
	(30, 100, 40), (220, 60, 60)]


def ui_sheet():
	s = Sheet()
	for d in range(8):
		figure(s.frame(16, 26, 8, -14), (50, 90, 200), mark=MARKS[d], walking=d % 2 == 1)
	s.frame(30, 30).rect(0, 0, 30, 30, (230, 120, 170)).ellipse(7, 5, 16, 18, (240, 200, 160))
	for pose in range(3):
		figure(s.frame(16, 26), (50, 90, 200), walking=pose > 0,
			mark=[None, (13, 10), (6, 0)][pose])
	for pose in range(3):
		figure(s.frame(16, 26), (230, 120, 170), walking=pose > 0,
			mark=[None, (0, 10), (6, 0)][pose])
	for rgb in [(255, 120, 0), (120, 220, 255), (40, 120, 255), (180, 140, 60), (255, 255, 90)]:
		s.frame(40, 40).ellipse(0, 0, 40, 40, rgb).ellipse(10, 10, 20, 20, (255, 255, 255))
	s.frame(30, 30).rect(0, 0, 30, 30, (50, 90, 200)).ellipse(7, 5, 16, 18, (240, 200, 160))
	s.frame(12, 12).ellipse(0, 0, 12, 12, (230, 190, 30)).rect(4, 4, 4, 4, (120, 90, 0))
	for rgb in [(170, 170, 190), (120, 80, 200), (60, 180, 200), (80, 180, 80)]:
		s.frame(12, 12).rect(1, 1, 10, 10, rgb)
	s.frame(8, 8).triangle(8, 8, (255, 60, 60))
	for light in (False, True):
		for rgb in [(200, 60, 60), (80, 80, 220), (60, 160, 60), (200, 160, 40)]:
			if light:
				rgb = tuple(min(255, v + 90) for v in rgb)
			s.frame(20, 20).ellipse(0, 0, 20, 20, rgb).rect(7, 7, 6, 6, (255, 255, 255))
	assert len(s.frames) == 35
	return s.sheet()


def map_sheet(people):
	"""Tiles 0-6 as 32 by 16 diamonds, then one 16 by 26 figure a stage sprite."""
	s = Sheet()
	for rgb in TILES:
		s.frame(32, 16).diamond(32, 16, rgb, tuple(v // 2 for v in rgb))
	for body, head in people:
		figure(s.frame(16, 26, 8, -14), body, head)
	return s.sheet()


def battle_sheet(sky, ground, enemies):
	"""The background, then three frames an enemy: standing, striking, casting."""
	s = Sheet()
	s.frame(128, 128).rect(0, 0, 128, 60, sky).rect(0, 60, 128, 68, ground)
	for rgb in enemies:
		for pose in range(3):
			c = s.frame(40, 48).ellipse(0, 8 if pose != 1 else 4, 40, 40, rgb)
			c.rect(10, 20, 6, 6, (255, 255, 255)).rect(24, 20, 6, 6, (255, 255, 255))
			if pose == 2:
				c.ellipse(14, 0, 12, 12, (255, 255, 120))
	return s.sheet()


def images():
	title = Sheet()
	t = title.frame(100, 60).rect(0, 0, 100, 60, (120, 30, 30)).rect(6, 6, 88, 48, (230, 190, 90))
	t.ellipse(35, 15, 30, 30, (60, 110, 210))
	menu = Sheet()
	m = menu.frame(128, 128).rect(0, 0, 128, 128, (40, 40, 70)).rect(10, 10, 108, 36, (230, 190, 90))
	for i, rgb in enumerate([(200, 80, 80), (80, 160, 220), (90, 180, 90), (150, 150, 150)]):
		m.rect(22, 58 + 16 * i, 84, 12, rgb)
	cursor = Sheet()
	cursor.frame(12, 12).triangle(12, 12, (255, 220, 60))
	return {'l': title.png(), 'm': menu.png(), 'i': cursor.png()}


class Stage:
	"""One stage as MapRenderer.load reads it."""

	def __init__(self, rows):
		self.rows = [[int(c, 16) for c in row] for row in rows]
		self.cells, self.conditions, self.commands, self.triggers, self.texts = [], [], [], [], []
		self.background, self.encounters = 0, []

	def cell(self, x, y, sprite, active=1):
		self.cells.append((x, y, sprite, active))
		return len(self.cells) - 1

	def text(self, words):
		self.texts.append(words)
		return len(self.texts) - 1

	def cond(self, kind, a=0, b=0, c=0, d=0):
		self.conditions.append((kind, a, b, c, d))
		return len(self.conditions) - 1

	def trigger(self, state, conds, commands):
		"""Commands are tuples: type, then up to four arguments."""
		ids = []
		for command in commands:
			self.commands.append(tuple(command) + (0,) * (5 - len(command)))
			ids.append(len(self.commands) - 1)
		self.triggers.append((state, conds, ids))

	def say(self, speaker, words):
		return (6, speaker, self.text(words))

	def data(self):
		width, height = len(self.rows[0]), len(self.rows)
		nibbles = [self.rows[y][x] for y in range(height) for x in range(width)] + [0]
		out = bytes([width, height])
		out += bytes(nibbles[i] << 4 | nibbles[i + 1] for i in range(0, width * height, 2))
		out += bytes([len(self.cells)]) + b''.join(bytes(c) for c in self.cells)
		n = len(self.conditions)
		out += bytes([n, n, n, n])
		for kind, a, b, c, d in self.conditions:
			out += bytes([kind] + ([a] if kind != 1 else []) + [b, c, d])
		n = len(self.commands)
		out += bytes([n, n, n, n])
		for kind, a, b, c, d in self.commands:
			out += bytes([kind] + ([a] if kind not in (1, 16) else []) + [b, c, d])
		out += bytes([len(self.triggers)])
		for state, conds, ids in self.triggers:
			out += bytes([state, len(conds)] + conds + [len(ids)] + ids)
		words = '|'.join(self.texts).encode('utf-16-be')
		out += bytes([len(self.texts) - 1]) + struct.pack('>H', len(words)) + words
		out += bytes([self.background << 4 | len(self.encounters)])
		out += b''.join(bytes(pair) for pair in self.encounters)
		return out


def level0():
	"""The village and the forest: every trigger condition and script command."""
	village = Stage([
		'DDDDDDDDDD',
		'D00000000D',
		'D00000800D',
		'D01111100D',
		'D08111111C',
		'D08111008D',
		'D00110000D',
		'D0000BB00D',
		'D0000BB00D',
		'DDDDDDDDDD',
	])
	elder = village.cell(6, 2, 7)
	guard = village.cell(8, 5, 8)
	village.cell(2, 4, 10)
	village.cell(2, 5, 11)
	gate_open, met_li, fighting = 10, 11, 12
	opening = village.cond(1)
	village.trigger(0, [opening], [
		(8, village.text('三生石光芒一闪……')),
		(19, village.text('寻找三生石')),
		village.say(1, '这是哪里？我怎么在这？'),
		(5, 6, 2),
		village.say(1, '那边有人，去问问吧。'),
		(5, 3, 3),
		(4, 6, 3),
		(18, 2),
	])
	at_elder = village.cond(3, 6, 2)
	village.trigger(1, [at_elder, village.cond(4, gate_open, 0)], [
		village.say(0, '村长：年轻人，你从哪里来？村东的树林里最近常有妖怪出没，这些草药和盘缠你拿去吧。'),
		(12, 20),
		(12, 45),
		(2, gate_open, 1),
		(9, 9, 4, 1),
		(10, guard, 9),
		village.say(1, '多谢村长！'),
	])
	village.trigger(1, [at_elder, village.cond(4, gate_open, 1)], [
		village.say(0, '村长：树林里的妖怪就拜托你了。'),
	])
	village.trigger(1, [village.cond(3, 2, 4)], [
		village.say(0, '铁匠：客官，看看兵器衣服吧。'),
		(14, 0), (14, 1), (14, 2),
	])
	village.trigger(1, [village.cond(3, 2, 5)], [
		village.say(0, '药铺老板：药到病除，童叟无欺。'),
		(14, 3), (14, 4),
	])
	village.trigger(0, [village.cond(2, 8, 3, 8, 4), village.cond(4, gate_open, 0)], [
		village.say(0, '守卫：村长吩咐过，外人不得出村！'),
		(4, 6, 4),
		(15, 0),
		(2, gate_open, 1),
	])
	village.trigger(1, [village.cond(2, 9, 4, 9, 4)], [(3, 1, 1, 3, 4)])

	forest = Stage([
		'DDDDDDDD',
		'D000D00D',
		'D011110D',
		'0111810D',
		'D011110D',
		'D0D0110D',
		'D000080D',
		'DDDDDDDD',
	])
	forest.encounters = [(1, 1)]
	monster = forest.cell(4, 3, 12)
	forest.cell(5, 6, 13)
	forest.trigger(0, [forest.cond(1)], [(7, forest.text('东郊树林'))])
	fought = forest.cond(4, met_li, 0)
	forest.trigger(1, [forest.cond(3, 4, 3), fought], [
		forest.say(1, '妖怪！看招！'),
		(2, fighting, 1),
		(13, 1, 1),
	])
	forest.trigger(0, [forest.cond(5, 1), forest.cond(4, fighting, 1)], [
		(11, monster, 0),
		forest.say(2, '多谢公子相救！小女子李梦，愿随公子同行。'),
		(21, 2),
		(17, 99),
		(20, 11),
		(17, 1, 10),
		forest.say(1, '有你同行，我也安心多了。'),
		(2, met_li, 1),
		(19, forest.text('前往三生石')),
	])
	stone = forest.cond(3, 5, 6)
	forest.trigger(1, [stone, forest.cond(4, met_li, 1)], [
		forest.say(1, '三生石！它又亮起来了……'),
		(1,),
	])
	forest.trigger(1, [stone, fought], [forest.say(1, '石头上刻着奇怪的花纹……')])
	forest.trigger(1, [forest.cond(2, 0, 3, 0, 3)], [(3, 0, 8, 4, 0)])
	return [village, forest], (3, 3)


LEVELS = [
	('古道', [3, 4], '石碑上写着：过此关者，可至西岭。'),
	('西岭', [6, 7], '山路尽头，隐约可见一座古庙。'),
	('古庙', [9, 10], '古庙后院，似有密道通向地底。'),
	('地宫', [13, 14], '地宫深处，传来阵阵寒气。'),
	('冰湖', [18, 19], '冰湖对岸，便是三生石所在的山巅。'),
	('山巅', [23, 24], '三生石前，一切终将了结。'),
]


def level(index):
	"""Levels 1 to 6: one stage with random encounters and an exit."""
	name, enemies, words = LEVELS[index - 1]
	stage = Stage([
		'DDDDDDDD',
		'D000000D',
		'D011110D',
		'D010010D',
		'D011110D',
		'D000000D',
		'D000008D',
		'DDDDDDDD',
	])
	stage.encounters = [(enemies[0], 1), (enemies[1], 4)]
	stage.cell(6, 6, 7)
	stage.trigger(0, [stage.cond(1)], [
		(7, stage.text('第%d关 %s' % (index + 1, name))),
		(19, stage.text('穿过' + name)),
	])
	stage.trigger(1, [stage.cond(3, 6, 6)], [stage.say(1, words), (1,)])
	return [stage], (2, 2)


def level_file(stages, start):
	return b'\x00\x00' + bytes([len(stages)]) + b''.join(s.data() for s in stages) + bytes(start)


PEOPLE0 = [((140, 100, 60), (240, 220, 200)), ((120, 120, 130), (240, 200, 160)),
	((200, 200, 60), (240, 200, 160)), ((90, 60, 40), (240, 200, 160)),
	((40, 150, 120), (240, 200, 160))]
MONSTER = [((120, 40, 160), (170, 80, 200))]
STONE = [((230, 230, 250), (200, 240, 255))]
SKIES = [((120, 180, 230), (70, 140, 70)), ((150, 160, 170), (140, 110, 70)),
	((90, 120, 160), (110, 100, 90)), ((60, 60, 80), (120, 100, 80)),
	((30, 20, 40), (80, 60, 60)), ((180, 220, 240), (220, 230, 240)), ((40, 40, 90), (130, 130, 140))]
ENEMY_COLOURS = [((120, 40, 160), (200, 90, 40)), ((90, 160, 60), (160, 60, 60))]


def main():
	files = {'s': b'\x00' * 8, 'b': ui_sheet()}
	files.update(images())
	files['m0.png'] = level_file(*level0())
	for i in range(1, 7):
		files['m%d.png' % i] = level_file(*level(i))
	files['p0.png'] = map_sheet(PEOPLE0 + MONSTER + STONE)
	for i in (1, 3, 4, 5, 6):
		files['p%d.png' % i] = map_sheet(STONE)
	for i in range(7):
		sky, ground = SKIES[i]
		files['b%d.png' % i] = battle_sheet(sky, ground, ENEMY_COLOURS[i % 2])
	os.makedirs(OUT, exist_ok=True)
	for name, data in sorted(files.items()):
		with open(os.path.join(OUT, name), 'wb') as f:
			f.write(data)


main()
