#!/usr/bin/env python3
"""Writes the game's data resources into src/main/resources/:

  data.bin          piece-square tables + start position, strings (tools/data/strings.txt),
                    seconds per move for each level, piece values
  book.bin          opening book lines          (tools/data/book.txt)
  quiz.bin          200 mate-in-one positions   (tools/data/quiz.txt)
  ClassicGames.dat  classic games               (tools/data/games.txt)

The layouts follow the readers: loadData, loadQuiz, loadGameData and loadClassicGame in
ChessCanvas.java, loadBook in OpeningBook.java. A small move generator checks every book
line, game move and quiz solution.

Rerun:  python3 tools/make_data.py      (standard library only)
"""
import os
import struct

TOOLS = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(TOOLS, 'data')
OUT = os.path.join(TOOLS, '..', 'src', 'main', 'resources')

# ---------------------------------------------------------------------------------------------
# Board: 12x12 mailbox, a1 = 26, h8 = 117; 0 = off the board, 13 = empty.
# Piece codes: White odd, Black = White + 1: pawn 1, knight 3, king 5, rook 7, queen 9, bishop 11.
EMPTY = 13
CODE = {'P': 1, 'N': 3, 'K': 5, 'R': 7, 'Q': 9, 'B': 11}
SQUARES = [26 + 12 * r + f for r in range(8) for f in range(8)]
ROOK, BISHOP = (12, -12, 1, -1), (11, -11, 13, -13)
KNIGHT, KING = (10, -10, 14, -14, 23, -23, 25, -25), ROOK + BISHOP
# castle code (as in the packed move) -> king from, king to, rook from, rook to, squares between
CASTLE = {1: (30, 32, 33, 31, (31, 32)), 2: (30, 28, 26, 29, (27, 28, 29)),
          3: (114, 116, 117, 115, (115, 116)), 4: (114, 112, 110, 113, (111, 112, 113))}


def sq(name):                                   # 'e2' -> 38 + 4 = 42
    return 26 + 12 * (int(name[1]) - 1) + 'abcdefgh'.index(name[0])


def board(pieces):                              # 'Ke1 ke8 Pe2' -> list of 144 codes
    b = [0] * 144
    for s in SQUARES:
        b[s] = EMPTY
    for p in pieces.split():
        b[sq(p[1:])] = CODE[p[0].upper()] + p[0].islower()
    return b


START = board('Ra1 Nb1 Bc1 Qd1 Ke1 Bf1 Ng1 Rh1 ra8 nb8 bc8 qd8 ke8 bf8 ng8 rh8 '
              + ' '.join('P%s2 p%s7' % (f, f) for f in 'abcdefgh'))


def side_of(c):                                 # 1 White, 0 Black, None for empty/off-board
    return None if c in (0, EMPTY) else c & 1


def attacked(b, s, by):
    """Is square s attacked by side `by` (1 White, 0 Black)?"""
    code = lambda white_code: white_code + 1 - by
    d = -12 if by else 12                       # an attacking pawn stands one rank behind s
    if code(1) in (b[s + d - 1], b[s + d + 1]):
        return True
    if any(b[s + st] == code(3) for st in KNIGHT) or any(b[s + st] == code(5) for st in KING):
        return True
    for steps, sliders in ((ROOK, (code(7), code(9))), (BISHOP, (code(11), code(9)))):
        for st in steps:
            t = s + st
            while b[t] == EMPTY:
                t += st
            if b[t] in sliders:
                return True
    return False


def in_check(b, side):
    return attacked(b, b.index(6 - side), 1 - side)


# A position is (board, side to move, en-passant square or 0, set of castle codes still allowed).
def pseudo_moves(pos):
    b, side, ep, rights = pos
    for f in SQUARES:
        c = b[f]
        if side_of(c) != side:
            continue
        kind = c - 1 + side                     # the White code of the piece
        if kind == 1:
            d = 12 if side else -12
            if b[f + d] == EMPTY:
                yield f, f + d
                if (f - 26) // 12 == (1 if side else 6) and b[f + 2 * d] == EMPTY:
                    yield f, f + 2 * d
            for t in (f + d - 1, f + d + 1):
                if side_of(b[t]) == 1 - side or t == ep:
                    yield f, t
        elif kind in (3, 5):
            for st in KNIGHT if kind == 3 else KING:
                if b[f + st] == EMPTY or side_of(b[f + st]) == 1 - side:
                    yield f, f + st
        else:
            for st in {7: ROOK, 11: BISHOP, 9: KING}[kind]:
                t = f + st
                while b[t] == EMPTY:
                    yield f, t
                    t += st
                if side_of(b[t]) == 1 - side:
                    yield f, t
    for code in rights:
        kf, kt, rf, rt, between = CASTLE[code]
        if (code <= 2) == (side == 1) and all(b[x] == EMPTY for x in between) \
                and not attacked(b, kf, 1 - side) and not attacked(b, (kf + kt) // 2, 1 - side):
            yield kf, kt


def play(pos, f, t):
    """Makes move f-t. Returns (new position, captured code or 13, castle code, ep flag, promotion)."""
    b, side, ep, rights = pos
    b = b[:]
    c, captured, castle, is_ep, promo = b[f], b[t], 0, 0, 0
    pawn = 2 - side
    if c == pawn and t == ep:                   # en passant: the pawn beside is taken
        is_ep, captured = 1, 1 + side
        b[t - (12 if side else -12)] = EMPTY
    if c == 6 - side and abs(t - f) == 2:       # castling: the rook jumps over the king
        castle = next(k for k, v in CASTLE.items() if v[:2] == (f, t))
        rf, rt = CASTLE[castle][2:4]
        b[rt], b[rf] = b[rf], EMPTY
    if c == pawn and (t - 26) // 12 in (0, 7):
        promo = 10 - side                       # always a queen
    b[t], b[f] = promo or c, EMPTY
    new_ep = (f + t) // 2 if c == pawn and abs(t - f) == 24 else 0
    rights = {k for k in rights if not {f, t} & {CASTLE[k][0], CASTLE[k][2]}}
    return (b, 1 - side, new_ep, rights), captured, castle, is_ep, promo


def legal_moves(pos):
    return [(f, t) for f, t in pseudo_moves(pos) if not in_check(play(pos, f, t)[0][0], pos[1])]


def is_mate(pos):
    return in_check(pos[0], pos[1]) and not legal_moves(pos)


def play_line(text, what):
    """Plays 'e2e4 e7e5 ...' from the start; yields (from, to, play() result)."""
    pos = (START, 1, 0, {1, 2, 3, 4})
    for m in text.split():
        f, t = sq(m[:2]), sq(m[2:4])
        assert (f, t) in legal_moves(pos), '%s: illegal move %s' % (what, m)
        result = play(pos, f, t)
        assert not result[4], '%s: promotion %s' % (what, m)
        yield f, t, result
        pos = result[0]


def u16(n):
    return struct.pack('<H', n)


def block(text):                                # u16le length + bytes
    return u16(len(text)) + text.encode('latin-1')


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)
    print('%-17s %6d bytes' % (name, len(data)))


def read_lines(name):
    with open(os.path.join(DATA, name), encoding='latin-1') as f:
        return [line.rstrip('\n') for line in f if line.strip() and not line.startswith('#')]


# ---------------------------------------------------------------------------------------------
# book.bin: u16 count, then per line u16 plies + (from, to) bytes. Line i is named by string 163+i.
def make_book():
    names, out = [], b''
    for line in read_lines('book.txt'):
        name, moves = line.split('\t')
        plies = [bytes((f, t)) for f, t, _ in play_line(moves, name)]
        assert 1 <= len(plies) <= 63
        names.append(name)
        out += u16(len(plies)) + b''.join(plies)
    write('book.bin', u16(len(names)) + out)
    return names


# ---------------------------------------------------------------------------------------------
# data.bin
def centre(i):                                  # file or rank 0..7 -> distance from the centre 0..3
    return abs(2 * i - 7) // 2


def tables():
    """The 8 tables by square: bishop, knight, White pawn, Black pawn, White king (middlegame),
    Black king (middlegame), king in the endgame, start position."""
    t = [[0] * 144 for _ in range(7)]
    king_rank1 = [5, 15, 10, 0, 0, 0, 20, 5]    # castled kings are safest
    for r in range(8):
        for f in range(8):
            s, mirror = 26 + 12 * r + f, 26 + 12 * (7 - r) + f
            dc = centre(f) + centre(r)
            pawn = [0, 0, 2, 5, 10, 18, 28, 0][r] + (6 - 2 * centre(f) if 2 <= r <= 4 else 0)
            if r == 1 and centre(f) == 0:
                pawn = -5                       # d2/e2 pawns should move
            king = king_rank1[f] if r == 0 else -5 - 5 * (centre(f) == 0) if r == 1 else -25
            t[0][s] = 10 - 3 * dc               # bishop: centre 10, corner -8
            t[1][s] = 15 - 5 * dc               # knight: centre 15, corner -15
            t[2][s], t[3][mirror] = pawn, pawn  # Black tables are the White ones mirrored
            t[4][s], t[5][mirror] = king, king
            t[6][s] = 20 - 5 * dc               # endgame king: centre 20, corner -10
    return t + [START]


# Seconds per computer move, one row per level: cell 0 unused, then ascending values, -1 = no
# limit ends the row. Levels 2, 6 and 8 get 90 % (rounded down), so their rows start at 2.
TIMES = [[0, 1, 2, 3, 5, -1, 0, 0, 0],
         [0, 2, 3, 5, 10, -1, 0, 0, 0],
         [0, 2, 3, 5, 10, 15, -1, 0, 0],
         [0, 2, 5, 10, 15, 20, -1, 0, 0],
         [0, 3, 5, 10, 20, 30, -1, 0, 0],
         [0, 3, 5, 10, 20, 30, 60, -1, 0],
         [0, 5, 10, 15, 20, 30, 60, -1, 0],
         [0, 5, 10, 20, 30, 60, 90, 120, -1],
         [0, 10, 20, 30, 60, 90, 120, 180, -1]]
PIECE_VALUES = [0, 100, -100, 310, -310, 0, 0, 500, -500, 900, -900, 325, -325, 0]
LAST_ID = 345
FONT = set('ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789 .-:+=!?/\'"*^@&#,();%$~')
BOXES = [65, 66, 67, 84, 85, 104, 105, 106, 107, 108, 119, 134, 136, 137, 138, 139, 145, 146,
         150, 159]                              # shown as message boxes


def make_strings(book_names):
    s = {}
    for line in read_lines('strings.txt'):
        i, text = line.split('\t', 1)
        s[int(i)] = text
    for i, name in enumerate(book_names):
        assert 163 + i not in s
        s[163 + i] = name
    strings = [s.get(i, '-') for i in range(LAST_ID + 1)]
    for i, text in enumerate(strings):          # the constraints of the code that draws them
        assert text.strip() and set(text) <= FONT | ({'_'} if i == 86 else set()), (i, text)
        if i in BOXES or 163 <= i < 163 + len(book_names):
            lines = text.split('%')
            assert len(lines) <= 6 and all(l.strip() and len(l) <= 18 for l in lines), (i, text)
    assert len(strings[99]) >= 3 and len(strings[118]) >= 4 and len(strings[87]) <= 15
    assert strings[135].count('%') >= 2 and strings[162] == 'a8b7c6d5e4f3g2h1'
    assert all(strings[i].count('%') >= 3 for i in (155, 156, 157))
    assert all(len(l) <= 22 for i in range(339, 346) for l in strings[i].split('%'))
    # offset table of LAST_ID + 2 absolute offsets (entry i+1 ends string i), then the bytes
    offsets, pos = [], 2 * (len(strings) + 1)
    for text in strings:
        offsets.append(pos)
        pos += len(text)
    offsets.append(pos)
    return b''.join(map(u16, offsets)) + ''.join(strings).encode('latin-1')


def make_data(book_names):
    t = tables()
    records = bytes(t[k][i] & 255 for i in range(144) for k in range(8))
    blob = make_strings(book_names)
    shorts = [v for row in TIMES for v in row] + PIECE_VALUES
    write('data.bin', records + u16(len(blob)) + u16(LAST_ID) + blob
          + struct.pack('<%dh' % len(shorts), *shorts))


# ---------------------------------------------------------------------------------------------
# ClassicGames.dat: u16 count, u16 offsets, then per game 7 tags, intro, moves, notes.
TAGS = ['Event', 'Site', 'Date', 'Round', 'White', 'Black', 'Result']


def read_games():
    games, game, key = [], None, None
    with open(os.path.join(DATA, 'games.txt'), encoding='latin-1') as f:
        for line in f:
            line = line.rstrip('\n')
            if line.startswith('#'):
                continue
            if not line.strip():
                game = None
            elif line.startswith('\t'):
                game[key] += ' ' + line.strip()
            else:
                if game is None:
                    game = {}
                    games.append(game)
                key, value = line.split('\t', 1)
                game[key] = value
    return games


def pack_move(f, t, captured, castle, is_ep):
    # from | to << 8 | captured << 16 | promotion (15 = en passant) << 20 | castle << 29;
    # bits 24-28 (captured piece's list slot - 1) are filled in by the game on replay.
    return f | t << 8 | captured << 16 | (15 if is_ep else 0) << 20 | castle << 29


def make_games():
    records = []
    for g in read_games():
        assert all(g[k].strip() for k in ('White', 'Black', 'Result'))
        tokens = g['Moves'].replace('{', ' { ').replace('}', ' } ').split()
        moves, notes, note = [], [], None
        for tok in tokens:                      # split the moves from the {notes}
            if tok == '{':
                note = []
            elif tok == '}':
                notes.append((len(moves) - 1, ' '.join(note)))
                note = None
            elif note is not None:
                note.append(tok)
            elif not tok.endswith('.'):
                moves.append(tok)
        packed = [pack_move(f, t, r[1], r[2], r[3])
                  for f, t, r in play_line(' '.join(moves), g['White'])]
        rec = b''.join(block(g[k]) for k in TAGS) + block(g['Intro'])
        rec += u16(len(packed)) + b''.join(struct.pack('<I', m) for m in packed)
        rec += u16(len(notes)) + b''.join(u16(i) + block(text) for i, text in notes)
        records.append(rec)
    pos, offsets = 2 + 2 * len(records), []
    for rec in records:
        offsets.append(pos)
        pos += len(rec)
    assert pos < 32768                          # offsets are read as signed shorts
    write('ClassicGames.dat', u16(len(records)) + b''.join(map(u16, offsets)) + b''.join(records))


# ---------------------------------------------------------------------------------------------
# quiz.bin: 200 x (u8 text, u8 from, u8 to, u8 n, n x (u8 code, u8 square)), u8 text count,
# texts (u8 length + bytes). White to move; the solution is the only mate in one.
QUIZ_COUNT = 200
SPARE_TEXT = 6      # the game skips its king-safety test for quiz text 6: no record uses it
SHIFTS = sorted(range(-7, 8), key=abs)         # 0 first: the pattern as written comes first


def transforms(pawns):
    """Square maps (file, rank) -> (file, rank): mirror and file shifts; without pawns also
    rank flips, turns and rank shifts."""
    syms = [lambda f, r: (f, r), lambda f, r: (7 - f, r)]
    if not pawns:
        syms += [lambda f, r: (f, 7 - r), lambda f, r: (7 - f, 7 - r), lambda f, r: (r, f),
                 lambda f, r: (7 - r, f), lambda f, r: (r, 7 - f), lambda f, r: (7 - r, 7 - f)]
    for sym in syms:
        for df in SHIFTS:
            for dr in SHIFTS if not pawns else [0]:
                yield lambda f, r, sym=sym, df=df, dr=dr: (sym(f, r)[0] + df, sym(f, r)[1] + dr)


def quiz_ok(b, f, t):
    if b.count(5) != 1 or b.count(6) != 1 or any(b[s] in (1, 2) for s in SQUARES[:8] + SQUARES[56:]):
        return False
    if in_check(b, 0) or in_check(b, 1):
        return False
    rights = {k for k, v in CASTLE.items() if b[v[0]] == 6 - (k <= 2) and b[v[2]] == 8 - (k <= 2)}
    pos = (b, 1, 0, rights)                     # the game allows castling whenever K and R stand at home
    mates = [m for m in legal_moves(pos) if is_mate(play(pos, *m)[0])]
    return mates == [(f, t)] and not play(pos, f, t)[4]


def make_quiz():
    texts, candidates = [], []
    for line in read_lines('quiz.txt'):
        text, pieces, solution = line.split('\t')
        assert '/' in text or '%' in text
        if len(texts) == SPARE_TEXT:
            texts.append('Mate in one/White to move.%Find the mate.')
        if text not in texts:
            texts.append(text)
        pieces = pieces.split()
        found, seen = [], set()
        for tf in transforms(any(p[0] in 'Pp' for p in pieces)):
            moved = {}
            for name in [p[1:] for p in pieces] + [solution[:2], solution[2:]]:
                fr = tf('abcdefgh'.index(name[0]), int(name[1]) - 1)
                if not (0 <= fr[0] < 8 and 0 <= fr[1] < 8):
                    break
                moved[name] = 'abcdefgh'[fr[0]] + str(fr[1] + 1)
            else:
                b = board(' '.join(p[0] + moved[p[1:]] for p in pieces))
                f, t = sq(moved[solution[:2]]), sq(moved[solution[2:]])
                key = tuple(b)
                if key not in seen and quiz_ok(b, f, t):
                    seen.add(key)
                    found.append((texts.index(text), f, t, b))
        assert found and found[0][3] == board(' '.join(pieces)), 'pattern fails: ' + line
        candidates.append(found)
    chosen, used = [], set()
    while len(chosen) < QUIZ_COUNT:             # take the patterns in turn
        assert any(candidates), 'not enough quiz positions'
        for found in candidates:
            if found and len(chosen) < QUIZ_COUNT:
                item = found.pop(0)
                if tuple(item[3]) not in used:
                    used.add(tuple(item[3]))
                    chosen.append(item)
    out = b''
    for text, f, t, b in chosen:
        pairs = [(b[s], s) for s in SQUARES if b[s] != EMPTY]
        out += bytes((text, f, t, len(pairs))) + b''.join(bytes(p) for p in pairs)
    assert len(texts) <= 127 and all('/' in x or '%' in x for x in texts)
    out += bytes((len(texts),)) + b''.join(bytes((len(x),)) + x.encode('latin-1') for x in texts)
    write('quiz.bin', out)


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    make_data(make_book())
    make_games()
    make_quiz()
