#!/usr/bin/env python3
"""Stands in for the maker's backend (the account server of RequestApi "api/...", and the AI
server of AIMusicRequestApi "sono_music/...", "help/...", "ocr/...") and for the S3 object store
BsYun uploads to. Loopback only, Python 3 standard library; state lives in memory from call to call.

What the real backend makes with AI is made plainly from the request here: songs are tones whose
notes come from the prompt and whose length is the one asked for, lyrics are built from the prompt;
jobs on an uploaded audio start from its bytes (a cover is it a fifth higher, an extension is it up to
continueAt and then a tone, added vocals are it under the lyrics spoken by espeak-ng); stems are
filtered copies (ffmpeg) of the song they come from, in the output format asked for; speech is
espeak-ng in a voice picked from the speaker, reference audio (its measured pitch) or image, at the
sample rate and format asked for; videos are ffmpeg's colour frame over the song. Nothing is canned.

    python3 stubs/server/backend.py --port 18080 [--account NAME:PASSWORD] [--task-seconds 3]

Accounts start with 0 coins; only POST /admin/credit (a test's own call) gives coins.
Admin calls (form or JSON): POST /admin/account {loginname,password}, POST /admin/credit
{loginname,coin}, POST /admin/update {vc,note}.
"""
import argparse, array, hashlib, io, json, math, os, re, shutil, struct, subprocess, sys, tempfile
import threading, time, uuid, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs, unquote

LOCK = threading.RLock()
BASE = ''            # http://127.0.0.1:<port>
TASK_SECONDS = 3.0
PAGE_SIZE = 10
RATE = 16000

PRICES = {  # type -> coin (channelType None unless listed)
    'SONO_AI_GENERATE': 20, 'SONO_AI_GENERATE_INSTRUMENTAL': 20, 'SONO_AI_UPLOAD_COVER': 30,
    'SONO_AI_COPYRIGHT_UPLOAD_COVER': 40, 'SONO_AI_GENERATE_SOUND': 10, 'SONO_AI_UPLOAD_EXTEND': 30,
    'SONO_AI_GENERATE_PERSONA': 10, 'SONO_AI_ADD_INSTRUMENTAL': 30, 'SONO_AI_ADD_VOCALS': 30,
    'SONO_AI_REPLACE_SECTION': 20, 'SONO_AI_LYRICS': 2, 'SONO_AI_MP4': 10, 'SONO_AI_VOCAL_REMOVAL': 10,
    'SONO_AI_VOCAL_INSTRUMENTAL': 30, 'SMART_TTS': 1, 'SONO_AI_MAKE_PROMPT': 1,
    'SONO_AI_COPYRIGHT_UPLOAD_AUDIO': 10, 'SONO_AI_UPLOAD_AUDIO': 2, 'SEED_AUDIO_GENERATE': 10, 'DEEPSEEK_V3': 1}
DESC = {'SONO_AI_GENERATE': '生成音乐', 'SONO_AI_GENERATE_INSTRUMENTAL': '生成纯音乐', 'SONO_AI_UPLOAD_COVER': '自有作品翻唱',
        'SONO_AI_COPYRIGHT_UPLOAD_COVER': '参考作品翻唱', 'SONO_AI_GENERATE_SOUND': '生成音效',
        'SONO_AI_UPLOAD_EXTEND': '上传并扩展音乐', 'SONO_AI_GENERATE_PERSONA': '生成音乐人', 'SONO_AI_ADD_INSTRUMENTAL': '智能伴奏',
        'SONO_AI_ADD_VOCALS': '添加人声', 'SONO_AI_REPLACE_SECTION': '替换指定片段', 'SONO_AI_LYRICS': '生成歌词',
        'SONO_AI_MP4': '生成音乐视频', 'SONO_AI_VOCAL_REMOVAL': '人声分离', 'SONO_AI_VOCAL_INSTRUMENTAL': '全轨声曲分离',
        'SMART_TTS': '超拟人AI配音', 'SONO_AI_COPYRIGHT_UPLOAD_AUDIO': '参考作品上传', 'SEED_AUDIO_GENERATE': '生成AI有声', 'DEEPSEEK_V3': 'DeepSeek V3'}
CHANNEL = {'SMART_TTS': 4, 'DEEPSEEK_V3': 6}
FULL_TYPES = {'SONO_AI_GENERATE', 'SONO_AI_GENERATE_INSTRUMENTAL', 'SONO_AI_UPLOAD_COVER', 'SONO_AI_ADD_INSTRUMENTAL',
              'SONO_AI_ADD_VOCALS', 'SONO_AI_REPLACE_SECTION', 'SONO_AI_LYRICS', 'SONO_AI_VOCAL_REMOVAL',
              'SONO_AI_VOCAL_INSTRUMENTAL', 'SEPARATION', 'SONO_AI_MP4', 'SMART_TTS'}
# body endpoint -> task type
SUBMITS = {'generate': 'SONO_AI_GENERATE', 'generate_instrumental': 'SONO_AI_GENERATE_INSTRUMENTAL',
           'upload-cover': 'SONO_AI_UPLOAD_COVER', 'generate-sounds': 'SONO_AI_GENERATE_SOUND',
           'upload-extend': 'SONO_AI_UPLOAD_EXTEND', 'add-instrumental': 'SONO_AI_ADD_INSTRUMENTAL',
           'add-vocals': 'SONO_AI_ADD_VOCALS', 'replace-section': 'SONO_AI_REPLACE_SECTION',
           'lyrics': 'SONO_AI_LYRICS', 'generate-mp4': 'SONO_AI_MP4', 'vocal-removal': 'SONO_AI_VOCAL_REMOVAL',
           'vocal-instrumental': 'SONO_AI_VOCAL_INSTRUMENTAL', 'generate-audio': 'SEED_AUDIO_GENERATE',
           'cn/submit-music': None}
LOW_COINS = (88857, '点币余额不足，请充值后再试')

STATE = {'accounts': {}, 'files': {}, 'objects': {}, 'tasks': [], 'songs': [], 'personas': [], 'uploads': [],
     'records': [], 'septasks': [], 'projects': [], 'chats': [], 'favorites': [], 'collections': set(),
     'update': {'id': 1, 'vc': 1, 'note': '当前版本', 'forced': False}, 'seq': 0}


def next_id():
    STATE['seq'] += 1
    return STATE['seq']


def now():
    return int(time.time() * 1000)


# ---------------------------------------------------------------- media made from the request
def wav_bytes(samples):
    data = array.array('h', samples).tobytes()
    return b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVEfmt ' + struct.pack(
        '<IHHIIHH', 16, 1, 1, RATE, RATE * 2, 2, 16) + b'data' + struct.pack('<I', len(data)) + data


def tone(text, seconds):
    """A melody of 0.4 s notes whose pitches come from the characters of text."""
    seconds = max(1.0, min(float(seconds), 600.0))
    codes = [ord(c) for c in (text or 'tone')] or [440]
    out, n, note = [], int(RATE * seconds), int(RATE * 0.4)
    for i in range(n):
        k = i // note
        f = 220.0 * 2 ** ((codes[k % len(codes)] % 24) / 12.0)
        env = min(1.0, (i % note) / 400.0, (note - i % note) / 400.0)
        out.append(int(9000 * env * math.sin(2 * math.pi * f * i / RATE)))
    return wav_bytes(out)


def speak(text, rate=1.0, voice='cmn', pitch=50):
    if shutil.which('espeak-ng'):
        with tempfile.TemporaryDirectory() as d:
            p = os.path.join(d, 'a.wav')
            r = subprocess.run(['espeak-ng', '-v', voice, '-p', str(pitch), '-s', str(int(175 * rate)), '-w', p,
                                text or '空'], capture_output=True)
            if r.returncode == 0 and os.path.exists(p):
                return open(p, 'rb').read()
    return tone(text, max(2, len(text or '') / 4.0 / rate))


def wav_seconds(data):
    """Length of a PCM WAV: the bytes after its data chunk header over the byte rate of its fmt chunk."""
    return (len(data) - data.find(b'data') - 8) / float(struct.unpack('<I', data[28:32])[0])


def pitch_of(data):
    """Voice pitch (Hz) of an audio: the median of the autocorrelation peaks of its loud 40 ms frames (first 8 s)."""
    r = 4000
    s = array.array('h', ffmpeg([data], ['-t', '8', '-af', 'lowpass=f=1000', '-f', 's16le', '-ar', str(r), '-ac', '1'],
                                '.raw') or b'')
    n = r // 25
    frames = [s[i:i + 2 * n] for i in range(0, len(s) - 2 * n, n)]
    loud = max([max(map(abs, f)) for f in frames] or [0])
    hz = sorted(r / max(range(r // 400, r // 60), key=lambda lag: sum(f[i] * f[i + lag] for i in range(n)))
                for f in frames if loud and max(map(abs, f)) > loud / 3)
    return hz[len(hz) // 2] if hz else 0


VARIANTS = {'男': ['m1', 'm2', 'm3', 'm4', 'm5', 'm6', 'm7'], '女': ['f1', 'f2', 'f3', 'f4', 'f5']}


def seed_voice(refs):
    """espeak-ng voice and pitch of an AI audio, from its first usable reference: an official speaker (a variant
    of its gender), a reference audio (its measured pitch) or an image (a variant picked by its bytes)."""
    for ref in refs or []:
        sp = next((s for s in SPEAKERS if ref.get('speaker') in (s['voiceType'], s['name'])), None)
        if sp:
            i = [s for s in SPEAKERS if s['gender'] == sp['gender']].index(sp)
            vs = VARIANTS[sp['gender']]
            return 'cmn+' + vs[i % len(vs)], 50 + 15 * (i // len(vs))
        data = local_bytes(ref.get('audio_url'))
        hz = data and pitch_of(data)
        if hz:  # espeak-ng's male voice is about 80 Hz at pitch 50, its female variants about 145 Hz
            base, variant = (145, 'f1') if hz >= 120 else (80, 'm1')
            return 'cmn+' + variant, max(0, min(99, int(50 + 60 * math.log2(hz / base))))
        data = local_bytes(ref.get('image_url'))
        if data:
            vs = VARIANTS['男'] + VARIANTS['女']
            return 'cmn+' + vs[hashlib.md5(data).digest()[0] % len(vs)], 50
    return 'cmn', 50


def png(text, size=64):
    h = hashlib.md5((text or '').encode()).digest()
    row = b'\x00' + bytes(h[:3]) * size
    raw = row * size
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 2, 0, 0, 0)) + \
        chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b'')


def ffmpeg(inputs, args, ext):
    """Runs ffmpeg on in-memory inputs; returns the output bytes or None."""
    if not shutil.which('ffmpeg'):
        return None
    with tempfile.TemporaryDirectory() as d:
        cmd = ['ffmpeg', '-v', 'error', '-y']
        for i, data in enumerate(inputs):
            p = os.path.join(d, 'in%d' % i)
            open(p, 'wb').write(data)
            cmd += ['-i', p]
        out = os.path.join(d, 'out' + ext)
        r = subprocess.run(cmd + args + [out], capture_output=True)
        return open(out, 'rb').read() if r.returncode == 0 and os.path.exists(out) else None


def put_file(data, ext, ctype):
    name = uuid.uuid4().hex + ext
    STATE['files'][name] = (data, ctype)
    return BASE + '/files/' + name


def local_bytes(url):
    """Bytes of a URL this server serves (a made file or a stored S3 object); None otherwise."""
    if not url or not url.startswith(BASE + '/'):
        return None
    path = unquote(urlparse(url).path)
    if path.startswith('/files/'):
        f = STATE['files'].get(path[7:])
        return f and f[0]
    o = STATE['objects'].get(path[1:])
    return o and o[0]


CTYPES = {'.wav': 'audio/wav', '.mp3': 'audio/mpeg', '.flac': 'audio/flac', '.ogg': 'audio/ogg', '.pcm': 'audio/L16'}
ENCODE = {'wav': ('.wav', []), 'mp3': ('.mp3', []), 'ogg_opus': ('.ogg', ['-c:a', 'libopus']),
          'pcm': ('.pcm', ['-f', 's16le'])}  # SEED_AUDIO_GENERATE audio_config.format -> extension, ffmpeg args
SEP_FORMATS = {'0': '.mp3', '1': '.wav', '2': '.flac'}  # separation output_format (postValue) -> extension
INSTRUMENTS = [('鼓', 'drums'), ('贝斯', 'bass'), ('吉他', 'guitar'), ('键盘', 'keyboard')]  # 乐器提取 addOpt2
STEMS = {'vocalUrl': 'highpass=f=300,lowpass=f=3400', 'instrumentalUrl': 'lowpass=f=300',
         'drumsUrl': 'lowpass=f=150', 'bassUrl': 'bandpass=f=100', 'guitarUrl': 'bandpass=f=800',
         'keyboardUrl': 'bandpass=f=1500', 'backingVocalsUrl': 'bandpass=f=2500'}


def stems(src, keys, ext='.wav'):
    out = {}
    for k in keys:
        data = ffmpeg([src], ['-af', STEMS[k], '-ar', str(RATE), '-ac', '1'], ext) or src
        out[k] = put_file(data, ext, CTYPES[ext])
    return out


# ---------------------------------------------------------------- accounts and billing
def add_account(name, pw):
    with LOCK:
        a = STATE['accounts'].get(name)
        if a is None:
            a = {'id': next_id(), 'loginname': name, 'balance': 0, 'cdate': now(), 'cloudToken': None, 'token': None}
            STATE['accounts'][name] = a
        a['password'] = pw
        return a


def user_json(a):
    return {'id': a['id'], 'loginname': a['loginname'], 'lastToken': a['token'], 'cloudId': a['id'],
            'cloudToken': a['cloudToken'], 'vs': True, 'cdate': a['cdate'], 'nickname': a['loginname'],
            'gender': '', 'balance': a['balance'], 'lastLoginTime': a.get('login')}


def by_token(tok):
    for a in STATE['accounts'].values():
        if tok and a['token'] == tok:
            return a
    return None


def charge(a, rtype, coin, title):
    """Deducts coin from the account and keeps a record; False when the balance is short."""
    if a['balance'] < coin:
        return False
    a['balance'] -= coin
    STATE['records'].append({'id': next_id(), 'userId': a['id'], 'price': coin, 'title': title, 'cdate': now(),
                         'priceId': list(PRICES).index(rtype) + 1 if rtype in PRICES else 0,
                         'type': rtype if rtype in FULL_TYPES else None})
    return True


def price_of(rtype, channel=None):
    return PRICES.get(rtype, 0)


# ---------------------------------------------------------------- replies
def ok(**kw):
    d = {'code': 200, 'result': 'ok'}
    d.update(kw)
    return d


def fail(code, msg):
    return {'code': code, 'result': msg}


def paged(items, page):
    page = max(1, int(page or 1))
    part = items[(page - 1) * PAGE_SIZE: page * PAGE_SIZE]
    return ok(items=part, page={'page': page, 'pageSize': PAGE_SIZE, 'hasNext': page * PAGE_SIZE < len(items),
                                'total': len(items)})


def is_true(v):
    return str(v).lower() == 'true'


# ---------------------------------------------------------------- help, lectures
def _docs():
    cats = [(1, 'AI音乐使用说明', 'AI音乐'), (2, 'AI音源分离说明', 'AI音源分离'), (3, '账号与点币', '个人中心')]
    music = ['生成音乐', '生成纯音乐', '自有作品翻唱', '参考作品翻唱', '生成音效', '上传并扩展音乐', '生成音乐人',
             '添加人声', '替换指定片段', '生成歌词', '生成音乐视频', '人声分离', '全轨声曲分离']
    docs = [{'id': i, 'parentId': 0, 'tag': t, 'title': n, 'content': '', 'lv': i} for i, n, t in cats]
    for k, n in enumerate(music):
        docs.append({'id': 100 + k, 'parentId': 1, 'tag': n, 'title': '如何' + n,
                     'content': '在AI音乐主界面选择「%s」，填写提示词等参数后提交，确认扣除点币即可。任务完成后会语音提示，可在任务列表中查看结果。' % n,
                     'lv': k})
    docs += [{'id': 200, 'parentId': 2, 'tag': 'AI音源分离', 'title': '分离模型介绍',
              'content': '通用模型分离出人声和伴奏；专业多轨模型分离出人声和各种乐器；乐器提取模型分离出指定乐器。', 'lv': 0},
             {'id': 300, 'parentId': 3, 'tag': '个人中心', 'title': '点币如何扣除',
              'content': '每次提交AI任务时按计费规则扣除点币，余额不足时任务不会提交。扣费记录可在个人中心查看。', 'lv': 0},
             {'id': 301, 'parentId': 3, 'tag': '登录界面', 'title': '如何登录',
              'content': '在个人中心输入账号和密码登录。', 'lv': 1}]
    for d in docs:
        d.update(cdate=1700000000000, vs=True)
    return docs


DOCS = _docs()


def helpdocs(f):
    kw, tag, pid = f.get('keyword'), f.get('tag'), f.get('parentId')
    if kw:
        items = [d for d in DOCS if kw in d['title'] or kw in d['content']]
    elif tag:
        items = [d for d in DOCS if d['tag'] and (d['tag'] in tag or tag in d['tag']) and d['content']]
    else:
        items = [d for d in DOCS if d['parentId'] == int(pid or 0)]
    return paged(items, f.get('page'))


LECTURES = [{'id': i + 1, 'title': t, 'note': n, 'action': 0, 'cdate': 1700000000000}
            for i, (t, n) in enumerate([('音频编辑入门', '新建项目、录音与导出'), ('多轨混音讲座', '轨道、素材与音量'),
                                        ('AI音乐创作讲座', '提示词、风格与歌词'), ('读屏手势说明', '列表、翻页与返回')])]


# ---------------------------------------------------------------- AI tasks
def lyrics_of(prompt):
    words = [w for w in re.split(r'[，。,.!！?？\s]+', prompt or '') if w] or ['无题']
    def stanza(label, shift):
        return '[%s]\n' % label + '\n'.join(words[(i + shift) % len(words)] + ('啊' if i % 2 else '') for i in range(4))
    return [{'title': words[0], 'text': '\n'.join([stanza('Verse', 0), stanza('Chorus', 1), stanza('Verse', 2)]),
             'status': 'complete'},
            {'title': words[-1], 'text': '\n'.join([stanza('Verse', 1), stanza('Chorus', 0)]), 'status': 'complete'}]


def song_seconds(body, rtype):
    if rtype == 'SONO_AI_REPLACE_SECTION':
        return max(1, float(body.get('infillEndS') or 0) - float(body.get('infillStartS') or 0))
    if rtype == 'SONO_AI_UPLOAD_EXTEND':
        return float(body.get('continueAt') or 0) + 20
    if rtype == 'SONO_AI_GENERATE_SOUND':
        return float(body.get('duration') or 5)
    return float(body.get('duration') or 30)


def find_song(task_id, audio_id):
    for t in STATE['tasks']:
        if t['taskId'] == task_id:
            for s in (t.get('_songs') or []):
                if s['id'] == audio_id or not audio_id:
                    return t, s
    return None, None


def song_bytes(task_id, audio_id):
    """The audio of a task's song, as stored here; None if there is none."""
    _, song = find_song(task_id, audio_id)
    return song and local_bytes(song['streamAudioUrl'])


def derived(body, rtype, text):
    """A job's audio made from its uploaded source (16 kHz mono WAV): a cover is the source a fifth higher at its
    own pace, an extension the source up to continueAt and then a tone to the asked length, added vocals the
    source under the lyrics spoken by espeak-ng."""
    if rtype == 'SONO_AI_COPYRIGHT_UPLOAD_COVER':  # the clip of an earlier reference-work upload
        src = song_bytes(body.get('taskId'), body.get('clipId'))
    else:
        src = local_bytes(body.get('uploadUrl'))
    pcm = src and ffmpeg([src], ['-f', 's16le', '-ar', str(RATE), '-ac', '1'], '.raw')
    if not pcm:
        raise ValueError('找不到源音频')
    if rtype == 'SONO_AI_UPLOAD_EXTEND':
        head = pcm[:int(float(body.get('continueAt') or 0) * RATE) * 2]
        return wav_bytes(head + tone(text, song_seconds(body, rtype) - len(head) / 2.0 / RATE)[44:])
    if rtype == 'SONO_AI_ADD_VOCALS':
        lyrics = re.sub(r'\[[^\]]*\]', ' ', body.get('prompt') or '')  # without the [Verse] tags
        mix = '[0:a]volume=0.4[a];[a][1:a]amix=inputs=2:duration=longest:normalize=0'
        out = ffmpeg([wav_bytes(pcm), speak(lyrics)], ['-filter_complex', mix, '-ar', str(RATE), '-ac', '1'], '.wav')
    else:
        out = ffmpeg([wav_bytes(pcm)], ['-af', 'asetrate=%d,aresample=%d,atempo=%f' % (RATE * 3 // 2, RATE, 2 / 3.0)],
                     '.wav')
    if out is None:
        raise ValueError('音频处理失败')
    return out


def make_result(t):
    """Makes the result of a task from what was submitted; returns the rawData response object."""
    body, rtype = t['_body'], t['type']
    text = body.get('prompt') or body.get('text_prompt') or body.get('title') or t['name']
    notes = text + (body.get('style') or body.get('tags') or '')  # what a made tone's notes come from
    cfg = body.get('audio_config') or {}  # SEED_AUDIO_GENERATE
    if rtype == 'SONO_AI_LYRICS':
        return {'data': lyrics_of(body.get('prompt'))}
    if rtype in ('SONO_AI_VOCAL_REMOVAL', 'SONO_AI_VOCAL_INSTRUMENTAL', 'SONO_AI_MP4'):
        src = song_bytes(body.get('taskId'), body.get('audioId'))
        if src is None:
            raise ValueError('找不到源音频')
        if rtype == 'SONO_AI_MP4':
            mp4 = ffmpeg([src], ['-f', 'lavfi', '-i', 'color=c=navy:s=320x240', '-shortest', '-map', '1:v', '-map', '0:a',
                                 '-c:v', 'mpeg4', '-c:a', 'aac'], '.mp4')
            if mp4 is None:
                raise ValueError('视频生成失败')
            return {'videoUrl': put_file(mp4, '.mp4', 'video/mp4')}
        keys = ['vocalUrl', 'instrumentalUrl'] if rtype == 'SONO_AI_VOCAL_REMOVAL' else list(STEMS)
        return stems(src, keys)
    if rtype == 'SONO_AI_COPYRIGHT_UPLOAD_AUDIO':  # the clip is the uploaded work itself
        src = local_bytes(body.get('uploadUrl'))
        if src is None:
            raise ValueError('找不到上传的音频')
        audio = ffmpeg([src], ['-ar', str(RATE), '-ac', '1'], '.wav') or src
    elif rtype == 'SEED_AUDIO_GENERATE':
        rate = float(cfg.get('speech_rate') or 0)
        speech = speak(body.get('text_prompt') or '', 1.0 + rate / 100.0 if abs(rate) < 100 else 1.0,
                       *seed_voice(body.get('references')))
        audio = ffmpeg([speech], ['-ar', str(int(cfg.get('sample_rate') or RATE)), '-ac', '1'], '.wav') or speech
    elif rtype in ('SONO_AI_UPLOAD_COVER', 'SONO_AI_COPYRIGHT_UPLOAD_COVER', 'SONO_AI_UPLOAD_EXTEND', 'SONO_AI_ADD_VOCALS'):
        audio = derived(body, rtype, notes)
    else:
        audio = tone(notes, song_seconds(body, rtype))
    secs, ext = wav_seconds(audio), '.wav'
    if rtype == 'SEED_AUDIO_GENERATE':  # written in the asked format where ffmpeg can (e.g. no mp3 at 40000 Hz)
        ext, args = ENCODE.get(cfg.get('format'), ENCODE['wav'])
        coded = ffmpeg([audio], args, ext) if ext != '.wav' else audio
        ext, audio = (ext, coded) if coded else ('.wav', audio)
    songs = []
    for k in range(1 if rtype in ('SEED_AUDIO_GENERATE', 'SONO_AI_GENERATE_SOUND', 'SONO_AI_COPYRIGHT_UPLOAD_AUDIO') else 2):
        data = audio if k == 0 else tone(text[::-1] or 'b', secs)
        songs.append({'id': uuid.uuid4().hex, 'title': body.get('title') or body.get('service_audio_name') or text[:12],
                      'streamAudioUrl': put_file(data, ext, CTYPES[ext]), 'audioUrl': None,
                      'imageUrl': put_file(png(text + str(k)), '.png', 'image/png'),
                      'prompt': body.get('prompt') or '', 'tags': body.get('style') or body.get('tags') or '',
                      'modelName': body.get('model') or '', 'duration': round(secs, 2)})
        songs[-1]['audioUrl'] = songs[-1]['streamAudioUrl']
    t['_songs'] = songs
    for k, s in enumerate(songs if rtype != 'SONO_AI_COPYRIGHT_UPLOAD_AUDIO' else []):
        STATE['songs'].append({'id': next_id(), 'userId': t['userId'], 'sourceId': t['id'], 'songIndex': k, 'cdate': now(),
                           'share': False, 'shareDate': None, 'inDmlife': False, 'name': s['title'],
                           'duration': int(secs), 'tags': s['tags'], 'playCount': 0, 'downloadCount': 0,
                           'collectionCount': 0, 'rewardCount': 0,
                           'lyc': '' if body.get('instrumental') else (body.get('prompt') or body.get('text_prompt') or ''),
                           'tips': '' if body.get('customMode') else (body.get('prompt') or ''),
                           'model': s['modelName'], 'customMode': bool(body.get('customMode')),
                           'instrumental': bool(body.get('instrumental')), 'vocalGender': body.get('vocalGender'),
                           'url': s['streamAudioUrl'], 'image': s['imageUrl'], 'musicId': s['id'],
                           'mediaType': t['mediaType']})
    return {'sunoData': songs}


def finish_due():
    for t in STATE['tasks']:
        if t['status'] == 'processing' and time.time() >= t['_due']:
            try:
                resp = make_result(t)
                t['rawData'] = json.dumps({'code': 200, 'msg': 'success',
                                           'data': {'taskId': t['taskId'], 'status': 'SUCCESS', 'response': resp}},
                                          ensure_ascii=False)
                t.update(status='done', code=200, state='SUCCESS')
            except Exception as e:
                t.update(status='failed', code=500, state='FAILED', errorMessage=str(e))
            t['receiveTime'] = now()
    for t in STATE['septasks']:
        if t['status'] == 'processing' and time.time() >= t['_due']:
            src = local_bytes(t['_url'])
            if src is None:
                t.update(status='failed', errorMessage='无法获取源音频')
            else:
                sep = t['separationType']['sepType']  # 0 人声伴奏, 1 专业多轨, 2 乐器提取 (the one asked for), 3 和声
                keys = ['vocalUrl', 'instrumentalUrl'] if sep == 0 else [t['_opt'] + 'Url'] if sep == 2 else \
                    ['backingVocalsUrl'] if sep == 3 else list(STEMS)
                names = {'vocalUrl': '人声', 'instrumentalUrl': '伴奏', 'drumsUrl': '鼓', 'bassUrl': '贝斯',
                         'guitarUrl': '吉他', 'keyboardUrl': '键盘', 'backingVocalsUrl': '和声'}
                files = [{'type': k[:-3], 'typeName': names[k], 'url': u, 'size': str(len(local_bytes(u)))}
                         for k, u in stems(src, keys, t['_ext']).items()]
                t.update(status='done', filesJson=json.dumps(files, ensure_ascii=False))
            t['date'] = now()


def public_task(t):
    return {k: v for k, v in t.items() if not k.startswith('_')}


def submit(a, name, body, q, rtype=None, free=False):
    rtype = rtype or SUBMITS[name] or q.get('recognizerType')
    if not isinstance(body, dict):
        return fail(400, '请求内容有误')
    title = body.get('title') or body.get('service_song_name') or body.get('service_audio_name') or \
        (body.get('prompt') or body.get('text_prompt') or '')[:20] or DESC.get(rtype, rtype)
    if not free and not charge(a, rtype, price_of(rtype), '%s：%s' % (DESC.get(rtype, rtype), title)):
        return fail(*LOW_COINS)
    t = {'id': next_id(), 'taskId': uuid.uuid4().hex, 'code': None, 'status': 'processing', 'errorMessage': None,
         'type': rtype, 'userId': a['id'], 'consumedPoints': price_of(rtype), 'createTime': now(),
         'receiveTime': None, 'rawData': None, 'requestBody': json.dumps(body, ensure_ascii=False), 'state': 'PENDING',
         'name': title, 'source': 1 if name.startswith('cn/') else 0,
         'mediaType': 1 if rtype == 'SEED_AUDIO_GENERATE' else 0, '_body': body, '_due': time.time() + TASK_SECONDS,
         '_told': False}
    STATE['tasks'].append(t)
    return ok(object=t['taskId'])


# ---------------------------------------------------------------- separation, speakers, templates
def sep_types():
    fmt = json.dumps([{'name': 'MP3', 'value': 'mp3', 'postValue': 0}, {'name': 'WAV', 'value': 'wav', 'postValue': 1},
                      {'name': 'FLAC', 'value': 'flac', 'postValue': 2}])
    opt = json.dumps([{'name': '标准', 'value': 'normal', 'postValue': 'normal'},
                      {'name': '精细', 'value': 'fine', 'postValue': 'fine'}], ensure_ascii=False)
    tools = json.dumps([{'name': n, 'value': v, 'postValue': v} for n, v in INSTRUMENTS], ensure_ascii=False)
    rows = [(1, '人声伴奏分离', 'general', 0, 1, '分离出人声和伴奏'), (2, '专业多轨分离', 'major', 1, 3, '分离出人声、鼓、贝斯、吉他、键盘'),
            (3, '乐器提取', 'musical', 2, 2, '提取鼓、贝斯等乐器'), (4, '和声提取', 'other', 3, 2, '分离出和声')]
    return [{'id': i, 'name': n, 'type': e, 'value': e, 'sepType': st, 'addOpt2ListJson': tools if st == 2 else opt,
             'outputFormatListJson': fmt, 'maxSize': 100 * 1024 * 1024, 'maxTime': 1200, 'minTime': 5,
             'extensionListJson': '["mp3","wav","m4a"]', 'coin': c, 'cdate': 1700000000000, 'vs': True, 'remark': r,
             'lv': i} for i, n, e, st, c, r in rows]


SPEAKERS = [{'id': i + 1, 'name': n, 'gender': g, 'voiceType': v, 'tag': t, 'description': '%s，%s' % (t, v),
             'status': 'online', 'avatar': None}
            for i, (n, g, v, t) in enumerate([('晓晓', '女', '温柔', '有声书'), ('云扬', '男', '沉稳', '新闻'),
                                              ('小萌', '女', '活泼', '童声'), ('老陈', '男', '浑厚', '广播剧'),
                                              ('思雨', '女', '知性', '纪录片'), ('阿杰', '男', '阳光', '广告'),
                                              ('婉清', '女', '古风', '评书'), ('大龙', '男', '豪放', '解说'),
                                              ('甜甜', '女', '甜美', '客服'), ('明远', '男', '磁性', '情感'),
                                              ('小雪', '女', '清冷', '悬疑'), ('铁柱', '男', '憨厚', '方言')])]

TEMPLATES = [{'title': t, 'tag': g, 'textPrompt': p, 'duration': d} for t, g, p, d in [
    ('故事开场', '有声书', '很久很久以前，在一座小山村里，住着一位老木匠。', 10),
    ('新闻播报', '新闻', '各位听众朋友大家好，欢迎收听今天的新闻。', 8),
    ('广告口播', '广告', '好消息，好消息，全场商品一律八折。', 6)]]


# ---------------------------------------------------------------- drama
def compile_drama(text, chars_json):
    events, chars, idx = [], {}, 0
    for part in re.split(r'(?<=[。！？!?\n])', text or ''):
        part = part.strip()
        if not part:
            continue
        m = re.match(r'^([^：:“”"，。]{1,8})[：:](.+)$', part)
        speaker = m.group(1) if m else None
        if speaker:
            chars.setdefault(speaker, {'id': 'c%d' % (len(chars) + 1), 'name': speaker, 'aliases': [], 'temporary': True})
        events.append({'index': idx, 'type': 'dialogue' if speaker else 'narration', 'text': m.group(2) if m else part,
                       'speaker': speaker, 'resolvedCharacterId': speaker and chars[speaker]['id'],
                       'confidence': 'high' if speaker else 'none', 'estimatedDuration': round(len(part) / 4.0, 1)})
        idx += 1
    boards, dur = [], 0
    for n in range(0, len(events), 6):
        ev = events[n:n + 6]
        d = int(sum(e['estimatedDuration'] for e in ev)) or 1
        dur += d
        boards.append({'number': n // 6 + 1, 'sceneName': '场景%d' % (n // 6 + 1), 'estimatedDuration': d, 'events': ev,
                       'speakingCharacters': sorted({e['speaker'] for e in ev if e['speaker']}),
                       'prompt': ''.join(e['text'] for e in ev), 'status': 'READY'})
    issues = [] if events else [{'level': 'ERROR', 'code': 'EMPTY', 'message': '原文为空', 'autoFixed': False}]
    return {'compilerVersion': 'stand-in-1', 'events': events, 'characters': list(chars.values()),
            'characterMatches': [{'sourceSpeaker': k, 'characterId': v['id'], 'characterName': k, 'confidence': 'high',
                                  'temporary': True, 'reason': '原文对白'} for k, v in chars.items()],
            'storyboards': boards, 'issues': issues, 'totalEstimatedDuration': dur,
            'lowConfidenceSpeakerCount': 0, 'valid': bool(events)}


# ---------------------------------------------------------------- routing
def handle(path, q, f, body, method):
    """path without leading '/'; q query dict; f form dict; body parsed JSON or None."""
    if path == 'admin/account':
        add_account(f['loginname'], f['password'])
        return ok()
    if path == 'admin/credit':
        a = STATE['accounts'].get(f['loginname'])
        if not a:
            return fail(404, '没有这个账号')
        a['balance'] += int(f['coin'])
        return ok(object=a['balance'])
    if path == 'admin/update':
        STATE['update'].update(vc=int(f['vc']), note=f.get('note') or '新版本', url=BASE + '/files/update.apk')
        return ok()
    if path == 'api/auth/login.do':
        a = STATE['accounts'].get(f.get('loginname') or '')
        if not f.get('loginname') or not f.get('password'):
            return fail(1001, '账号和密码不能为空')
        if not a or a['password'] != f.get('password'):
            return fail(1001, '账号或密码错误')
        a['cloudToken'] = uuid.uuid4().hex
        a['login'] = now()
        return ok(result='登录成功', user={'id': a['id'], 'loginname': a['loginname'], 'lastToken': a['cloudToken'],
                                          'nickName': a['loginname'], 'cdate': a['cdate'], 'vs': True, 'hasPw': True})
    if path == 'api/special/checkupdate.do':
        u = dict(STATE['update'], cdate=1700000000000)
        u.setdefault('url', BASE + '/files/update.apk')
        return ok(object=u)
    if path == 'api/special/appsourcelist.do':
        return paged([dict(l, url=BASE + '/lecture/%d.wav' % l['id']) for l in LECTURES], f.get('page'))
    if path == 'ocr/getMyBalance.do':
        for a in STATE['accounts'].values():
            if str(a['id']) == str(f.get('cloudId')) and a['cloudToken'] and a['cloudToken'] == f.get('cloudToken'):
                a['token'] = a['token'] or uuid.uuid4().hex
                return ok(object=user_json(a))
        return fail(50000, '登录已过期')
    if path.startswith('help/queryhelpdoclist'):
        return helpdocs(f)
    a = by_token(q.get('token') or f.get('token'))
    if a is None:
        return fail(50000, '您还没有登录或登录已经过期')
    finish_due()
    name = path[len('sono_music/'):] if path.startswith('sono_music/') else path
    uid = a['id']
    if name in SUBMITS:
        return submit(a, name, body, q)
    if name == 'cn/create-audio-upload':
        if not isinstance(body, dict) or local_bytes(body.get('uploadUrl')) is None:
            return fail(400, '找不到上传的音频')
        up = dict(body, id=uuid.uuid4().hex, userId=uid)
        STATE.setdefault('cnuploads', {})[up['id']] = up
        return ok(object=up['id'])
    if name == 'cn/submit-audio-upload':  # charged when its record is saved (uploaded-audio/save COPYRIGHT)
        up = STATE.get('cnuploads', {}).get((body or {}).get('uploadId'))
        if up is None or up['userId'] != uid:
            return fail(404, '上传不存在')
        return submit(a, name, dict(body, uploadUrl=up['uploadUrl'], title=up.get('title')), q,
                      rtype='SONO_AI_COPYRIGHT_UPLOAD_AUDIO', free=True)
    if path == 'ocr/queryUserSimple.do':
        return ok(object=user_json(a))
    if name == 'billing-price':
        return ok(object={'apiKey': '', 'prices': [{'type': t, 'coin': c, 'channelType': CHANNEL.get(t)}
                                                   for t, c in PRICES.items()]})
    if name == 'billing-price-by-type':
        t = f.get('type')
        return ok(object={'type': t, 'coin': price_of(t), 'channelType': CHANNEL.get(t)}) if t in PRICES else \
            fail(404, '没有该类型的价格')
    if name == 'billing-rule':
        return ok(object='计费规则\n' + '\n'.join('%s：每次%d点币' % (DESC.get(t, t), c) for t, c in PRICES.items() if t in DESC) +
                  '\n音源分离：每分钟10点币乘以模型系数，向下取整，不足1点币时收10点币。')
    if name == 'billing-record-list':
        return paged([r for r in reversed(STATE['records']) if r['userId'] == uid], f.get('page'))
    if name == 'consume-coin':
        t, units = f.get('type'), int(f.get('unitValue') or 1)
        return ok() if charge(a, t, price_of(t) * units, f.get('title') or t) else fail(*LOW_COINS)
    if name == 'check-completed-tasks':
        mine = [t for t in STATE['tasks'] if t['userId'] == uid]
        fresh = [t for t in mine if t['status'] in ('done', 'failed') and not t['_told']]
        for t in fresh:
            t['_told'] = True
        if not fresh:
            return ok(object=None)
        msg = '，'.join('%s任务「%s」%s' % (DESC.get(t['type'], t['type']), t['name'], '已完成' if t['status'] == 'done' else '失败')
                       for t in fresh)
        return ok(object={'message': msg, 'hasNotDone': any(t['status'] == 'processing' for t in mine)})
    if name == 'task-list':
        items = [t for t in reversed(STATE['tasks']) if t['userId'] == uid and
                 (not f.get('type') or t['type'] == f['type']) and
                 (not f.get('keyword') or f['keyword'] in (t['name'] or '')) and
                 (f.get('source') is None or str(t['source']) == f['source']) and
                 (f.get('mediaType') is None or str(t['mediaType']) == f['mediaType']) and
                 (not is_true(f.get('musicTask')) or t['type'] not in ('SONO_AI_LYRICS', 'SONO_AI_MP4'))]
        return paged([public_task(t) for t in items], f.get('page'))
    if name == 'resubmit':
        for t in STATE['tasks']:
            if t['id'] == int(f.get('callbackId') or 0) and t['userId'] == uid:
                if t['status'] != 'failed':
                    return fail(400, '只有失败的任务可以重新提交')
                t.update(status='processing', _due=time.time() + TASK_SECONDS, _told=False, errorMessage=None)
                return ok()
        return fail(404, '任务不存在')
    if name == 'delete-task':
        key = 'tasks' if str(f.get('type')) == '0' else 'septasks'
        n = len(STATE[key])
        STATE[key] = [t for t in STATE[key] if not (t['id'] == int(f.get('id') or 0) and (t.get('userId') == uid or
                                                                                  t.get('_uid') == uid))]
        return ok() if len(STATE[key]) < n else fail(404, '任务不存在')
    if name == 'generate-persona':
        if not isinstance(body, dict) or not body.get('name'):
            return fail(400, '请填写音乐人名称')
        if not charge(a, 'SONO_AI_GENERATE_PERSONA', price_of('SONO_AI_GENERATE_PERSONA'), '生成音乐人：' + body['name']):
            return fail(*LOW_COINS)
        _, song = find_song(body.get('taskId'), body.get('audioId'))
        STATE['personas'].append({'id': next_id(), 'personaId': uuid.uuid4().hex, 'name': body['name'],
                              'description': body.get('description') or '', 'userId': uid,
                              'audioUrl': body.get('audioUrl') or (song and song['streamAudioUrl']),
                              'user': {'id': uid, 'nickname': a['loginname']}, 'cdate': now(), 'vs': True})
        return ok()
    if name == 'persona-list':
        return paged([p for p in reversed(STATE['personas']) if p['userId'] == uid], f.get('page'))
    if name == 'delete-persona':
        STATE['personas'] = [p for p in STATE['personas'] if not (p['id'] == int(f.get('id') or 0) and p['userId'] == uid)]
        return ok()
    if name == 'optimize-prompt':
        p = (f.get('prompt') or '').strip()
        if not p:
            return fail(400, '提示词不能为空')
        return ok(object={'prompt_zh': p + '，旋律流畅，情感真挚，层次分明',
                          'prompt_en': 'A song about "%s", smooth melody, sincere emotion, clear layers' % p})
    if name == 'generate-style-prompts':
        p = (f.get('prompt') or '').strip() or '音乐'
        if not charge(a, 'SONO_AI_MAKE_PROMPT', price_of('SONO_AI_MAKE_PROMPT'), 'AI生成提示词：' + p[:20]):
            return fail(*LOW_COINS)
        kinds = ['流行', '民谣', '电子'] if is_true(f.get('style')) else ['抒情', '叙事', '欢快']
        return ok(object=[{'title': '%s·%s' % (p[:8], k), 'text': '%s风格，围绕「%s」展开' % (k, p)} for k in kinds])
    if name in ('query-info', 'increment-play-count', 'increment-download-count', 'increment-reward-count',
                'collect-song'):
        sid = f.get('callbackId') if name == 'collect-song' else f.get('sourceId')
        song = next((s for s in STATE['songs'] if str(s['sourceId']) == str(sid) and
                     str(s['songIndex']) == str(f.get('songIndex'))), None)
        if song is None:
            return fail(404, '歌曲不存在')
        if name == 'query-info':
            return ok(object=song_json(song, uid))
        if name == 'collect-song':
            key = (uid, song['id'])
            if is_true(f.get('collect')):
                STATE['collections'].add(key)
            else:
                STATE['collections'].discard(key)
            song['collectionCount'] = sum(1 for k in STATE['collections'] if k[1] == song['id'])
            return ok()
        if name == 'increment-reward-count':
            coin = int(f.get('coin') or 0)
            if not charge(a, 'REWARD', coin, '打赏：' + song['name']):
                return fail(*LOW_COINS)
            owner = next((x for x in STATE['accounts'].values() if x['id'] == song['userId']), None)
            if owner:
                owner['balance'] += coin
            song['rewardCount'] += 1
            return ok()
        song['playCount' if 'play' in name else 'downloadCount'] += 1
        return ok()
    if name in ('share-song', 'share-song-2-dmlife'):
        song = next((s for s in STATE['songs'] if s['id'] == int(f.get('id') or 0) and s['userId'] == uid), None)
        if song is None:
            return fail(404, '歌曲不存在')
        if name == 'share-song':
            song.update(share=is_true(f.get('share')), shareDate=now() if is_true(f.get('share')) else None)
        else:
            song['inDmlife'] = True
        return ok()
    if name in ('my-collections', 'my-shares', 'user-shares', 'music-square'):
        mt = f.get('mediaType')
        songs = [s for s in reversed(STATE['songs']) if mt is None or str(s['mediaType']) == mt]
        if name == 'my-collections':
            songs = [s for s in songs if (uid, s['id']) in STATE['collections']]
        elif name == 'my-shares':
            songs = [s for s in songs if s['userId'] == uid and s['share']]
        elif name == 'user-shares':
            songs = [s for s in songs if str(s['userId']) == f.get('userId') and s['share']]
        else:
            songs = [s for s in songs if (s['userId'] == uid if is_true(f.get('me')) else s['share'])]
            if f.get('keyword'):
                songs = [s for s in songs if f['keyword'] in s['name'] or f['keyword'] in (s['tags'] or '')]
            if f.get('style'):
                songs = [s for s in songs if f['style'] in (s['tags'] or '')]
            for key in ('playCount', 'rewardCount', 'collectionCount', 'downloadCount', 'shareDate'):
                if key in (f.get('order') or ''):
                    songs.sort(key=lambda s: s[key] or 0, reverse=True)
        return paged([song_json(s, uid) for s in songs], f.get('page'))
    if name == 'uploaded-audio/list':
        return paged([u for u in reversed(STATE['uploads']) if u['userId'] == uid and u['type'] == f.get('type')],
                     f.get('page'))
    if name == 'uploaded-audio/save':
        t = 'SONO_AI_COPYRIGHT_UPLOAD_AUDIO' if f.get('type') == 'COPYRIGHT' else 'SONO_AI_UPLOAD_AUDIO'
        if not f.get('url'):
            return fail(400, '文件地址为空')
        if not charge(a, t, price_of(t), '上传音频：%s' % f.get('title')):
            return fail(*LOW_COINS)
        STATE['uploads'].append({'id': next_id(), 'userId': uid, 'type': f.get('type'), 'title': f.get('title'),
                             'url': f.get('url'), 'taskId': f.get('taskId'), 'clipId': f.get('clipId'),
                             'duration': int(f.get('duration') or 0), 'size': int(f.get('size') or 0),
                             'consumedPoints': price_of(t), 'createTime': now()})
        return ok()
    if name == 'uploaded-audio/delete':
        STATE['uploads'] = [u for u in STATE['uploads'] if not (u['id'] == int(f.get('id') or 0) and u['userId'] == uid)]
        return ok()
    if name == 'separation/list.do':
        return paged([t for t in sep_types() if f.get('type') is None or str(t['sepType']) == f['type']], 1)
    if name == 'separation/create2.do':
        st = next((t for t in sep_types() if str(t['id']) == f.get('separationTypeId')), None)
        if st is None or not f.get('fileUrl'):
            return fail(400, '请选择音频和分离模型')
        if st['sepType'] == 2 and f.get('addOpt2') not in [v for _, v in INSTRUMENTS]:
            return fail(400, '请选择要提取的乐器')
        dur = int(f.get('duration') or 0)
        coin = int(math.floor(dur * 10 * st['coin'] / 60.0)) or 10  # as SourceSeparationFragment announces it
        if not charge(a, 'SEPARATION', coin, '音源分离：%s' % f.get('fileName')):
            return fail(*LOW_COINS)
        t = {'id': next_id(), 'user': {'id': uid, 'nickname': a['loginname']}, 'separationType': st,
             'fileName': f.get('fileName'), 'fileSize': f.get('fileSize'), 'outputFormat': f.get('output_format'),
             'hash': hashlib.md5((f.get('fileUrl') or '').encode()).hexdigest(), 'cdate': now(), 'status': 'processing',
             'errorMessage': None, 'filesJson': None, 'date': None, 'coin': coin, 'duration': dur,
             '_uid': uid, '_url': f.get('fileUrl'), '_due': time.time() + TASK_SECONDS, '_opt': f.get('addOpt2'),
             '_ext': SEP_FORMATS.get(f.get('output_format'), '.wav')}
        STATE['septasks'].append(t)
        return ok(object=public_task(t))
    if name == 'separation/myTasks.do':
        return paged([public_task(t) for t in reversed(STATE['septasks']) if t['_uid'] == uid and
                      (not f.get('keyword') or f['keyword'] in (t['fileName'] or ''))], f.get('page'))
    if name == 'separation/resubmit.do':
        t = next((t for t in STATE['septasks'] if t['id'] == int(f.get('taskId') or 0) and t['_uid'] == uid), None)
        if t is None or t['status'] != 'failed':
            return fail(400, '只有失败的任务可以重新提交')
        t.update(status='processing', errorMessage=None, _due=time.time() + TASK_SECONDS)
        return ok()
    if name == 'audio-speakers':
        kw = q.get('keyword')
        items = [dict(s, trialURL=BASE + '/speaker/%d.wav' % s['id']) for s in SPEAKERS
                 if not kw or kw in s['name'] or kw in s['tag'] or kw in s['voiceType']]
        return paged(items, q.get('page'))
    if name == 'audio-templates':
        return ok(object=[dict(t, url=BASE + '/template/%d.wav' % i) for i, t in enumerate(TEMPLATES)])
    if name.startswith('cn/fetch/'):
        t = next((t for t in STATE['tasks'] if t['taskId'] == name[9:]), None)
        return ok(object=json.dumps(public_task(t), ensure_ascii=False)) if t else fail(404, '任务不存在')
    if name.startswith('drama/'):
        return drama(name[6:], a, q, f)
    return fail(404, '未知接口：' + path)


def song_json(s, uid):
    owner = next((x for x in STATE['accounts'].values() if x['id'] == s['userId']), {'loginname': ''})
    d = {k: v for k, v in s.items() if k != 'userId'}
    d.update(user={'id': s['userId'], 'nickname': owner['loginname']}, collection=(uid, s['id']) in STATE['collections'])
    return d


def drama(name, a, q, f):
    uid = a['id']
    mine = lambda key: [x for x in reversed(STATE[key]) if x['userId'] == uid]
    one = lambda key, i: next((x for x in STATE[key] if x['userId'] == uid and x['id'] == int(i or 0)), None)
    if name == 'project/list':
        return paged(mine('projects'), q.get('page'))
    if name == 'project/detail':
        p = one('projects', q.get('id'))
        return ok(object=p) if p else fail(404, '项目不存在')
    if name == 'project/save':
        p = one('projects', f.get('id')) if f.get('id') else None
        if p is None:
            p = {'id': next_id(), 'userId': uid, 'status': 'DRAFT', 'revision': 0, 'vs': True, 'createTime': now()}
            STATE['projects'].append(p)
        for k in ('title', 'genre', 'language', 'dramaStyle', 'worldView', 'sourceText', 'charactersJson',
                  'configJson', 'resultJson'):
            if f.get(k) is not None:
                p[k] = f[k]
        p['revision'] += 1
        p['updateTime'] = now()
        return ok(object=p)
    if name == 'project/compile':
        p = one('projects', f.get('projectId'))
        if p is None:
            return fail(404, '项目不存在')
        res = compile_drama(f.get('sourceText') or p.get('sourceText'), f.get('charactersJson'))
        p.update(resultJson=json.dumps(res, ensure_ascii=False), status='COMPILED', updateTime=now())
        return ok(object=res)
    if name in ('project/delete', 'chat/delete', 'scene-favorite/delete'):
        key = {'project': 'projects', 'chat': 'chats', 'scene-favorite': 'favorites'}[name.split('/')[0]]
        STATE[key] = [x for x in STATE[key] if not (x['userId'] == uid and x['id'] == int(f.get('id') or 0))]
        return ok()
    if name == 'chat/list':
        return paged([dict(c, messages=[]) for c in mine('chats')], q.get('page'))
    if name == 'chat/detail':
        c = one('chats', q.get('id'))
        return ok(object=c) if c else fail(404, '会话不存在')
    if name == 'scene-favorite/list':
        return paged(mine('favorites'), q.get('page'))
    if name == 'scene-favorite/add':
        c = (f.get('content') or '').strip()
        if not c:
            return fail(400, '内容为空')
        x = {'id': next_id(), 'userId': uid, 'sceneType': f.get('sceneType'), 'title': c.split('\n')[0][:20],
             'content': c, 'createTime': now(), 'updateTime': now()}
        STATE['favorites'].append(x)
        return ok(object=x)
    return fail(404, '未知接口：drama/' + name)


def chat_answer(scene, story, idea):
    """The reply of the chat stream, sentence by sentence, built from the question."""
    parts = [w for w in re.split(r'[，。,.!！?？；;\n]+', idea) if w.strip()] or [idea]
    out = ['好的，下面是一段%s的场景提示词。' % (scene or '广播剧'),
           '角色设定：旁白，声音沉稳；主角，%s。' % parts[0].strip()]
    if story:
        out.append('故事梗概：%s。' % story.strip()[:60])
    out.append('背景音：与「%s」相配的环境声，轻柔的音乐。' % parts[-1].strip()[:20])
    out += ['台词%d：“%s！”' % (i + 1, w.strip()) for i, w in enumerate(parts[:4])]
    out.append('音效：脚步声，开门声，收尾。')
    return out


def chat_start(f):
    """Checks the question, charges DEEPSEEK_V3 and stores the user's turn; a dict is a refusal."""
    a = by_token(f.get('token'))
    if a is None:
        return fail(50000, '您还没有登录或登录已经过期')
    idea, story = (f.get('idea') or '').strip(), (f.get('storyText') or '').strip()
    if not idea:
        return fail(400, '请填写需要 AI 帮你完成的内容')
    c = None
    if f.get('conversationId'):
        c = next((x for x in STATE['chats'] if x['userId'] == a['id'] and x['id'] == int(f['conversationId'])), None)
        if c is None:
            return fail(404, '会话不存在')
    answer = chat_answer(f.get('sceneType'), story, idea)
    coin = price_of('DEEPSEEK_V3') * int(math.ceil((len(idea) + len(story) + len(''.join(answer))) / 1000.0))
    if not charge(a, 'DEEPSEEK_V3', coin, '聊天生成：' + idea[:20]):  # per 1000 tokens, as the app's notice says
        return fail(*LOW_COINS)
    if c is None:
        c = {'id': next_id(), 'userId': a['id'], 'title': idea[:20], 'model': 'deepseek-v3', 'totalTokens': 0,
             'totalCoins': 0, 'createTime': now(), 'messages': []}
        STATE['chats'].append(c)
    if f.get('editMessageIndex'):
        del c['messages'][int(f['editMessageIndex']):]
    c.update(sceneType=f.get('sceneType') or '广播剧', storyText=story, updateTime=now())
    c['totalCoins'] += coin
    c['messages'].append({'role': 'user', 'content': idea + ('\n\n当前故事文本内容：' + story if story else ''),
                          'createTime': now(), 'promptTokens': len(idea), 'completionTokens': 0,
                          'totalTokens': len(idea), 'coins': coin})
    return c, answer


def chat_finish(c, text):
    c['messages'].append({'role': 'assistant', 'content': text, 'createTime': now(), 'promptTokens': 0,
                          'completionTokens': len(text), 'totalTokens': len(text), 'coins': 0})
    c['totalTokens'] = sum(m['totalTokens'] for m in c['messages'])
    c['updateTime'] = now()


def chunked_s3(data):
    """Decodes an aws-chunked (signed streaming) body."""
    out, i = bytearray(), 0
    while i < len(data):
        j = data.index(b'\r\n', i)
        size = int(data[i:j].split(b';')[0], 16)
        if size == 0:
            break
        out += data[j + 2:j + 2 + size]
        i = j + 2 + size + 2
    return bytes(out)


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def log_message(self, fmt, *args):
        if os.environ.get('BACKEND_LOG'):
            sys.stderr.write('backend: ' + fmt % args + '\n')

    def send(self, code, data, ctype='application/json;charset=UTF-8', headers=None):
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(data)

    def body(self):
        n = int(self.headers.get('Content-Length') or 0)
        data = self.rfile.read(n) if n else b''
        if 'aws-chunked' in (self.headers.get('Content-Encoding') or '') or \
                (self.headers.get('x-amz-content-sha256') or '').startswith('STREAMING-'):
            data = chunked_s3(data)
        return data

    def media(self, path):
        """GET of made files, lecture/speaker/template samples and stored objects."""
        m = re.match(r'^/(lecture|speaker|template)/(\d+)\.wav$', path)
        if m:
            kind, i = m.group(1), int(m.group(2))
            text = {'lecture': lambda: LECTURES[i - 1]['title'] + '。' + LECTURES[i - 1]['note'],
                    'speaker': lambda: '你好，我是%s。' % SPEAKERS[i - 1]['name'],
                    'template': lambda: TEMPLATES[i]['textPrompt']}[kind]()
            return speak(text), 'audio/wav'
        if path == '/files/update.apk':
            return ('update vc=%d' % STATE['update']['vc']).encode(), 'application/vnd.android.package-archive'
        if path.startswith('/files/') and path[7:] in STATE['files']:
            return STATE['files'][path[7:]]
        return STATE['objects'].get(path[1:])

    def do_GET(self):
        u = urlparse(self.path)
        path = unquote(u.path)
        with LOCK:
            got = self.media(path)
        if got is not None:
            return self.send(200, got[0], got[1])
        if path.startswith('/api/') or path.startswith('/sono_music/') or path.startswith('/help/') or \
                path.startswith('/ocr/'):
            return self.api(u, b'')
        self.send(404, b'not found', 'text/plain')

    do_HEAD = do_GET

    def do_PUT(self):
        u = urlparse(self.path)
        key, qs = unquote(u.path)[1:], parse_qs(u.query)
        data = self.body()
        etag = '"%s"' % hashlib.md5(data).hexdigest()
        with LOCK:
            if 'uploadId' in qs:
                STATE['objects'].setdefault('_parts/' + qs['uploadId'][0], {})[int(qs['partNumber'][0])] = data
            else:
                STATE['objects'][key] = (data, self.headers.get('Content-Type') or 'application/octet-stream')
        self.send(200, b'', 'text/plain', {'ETag': etag})

    def do_POST(self):
        u = urlparse(self.path)
        path, qs = unquote(u.path), parse_qs(u.query, keep_blank_values=True)
        if 'uploads' in qs or 'uploadId' in qs:  # S3 multipart upload
            self.body()
            key = path[1:]
            bucket, _, k = key.partition('/')
            with LOCK:
                if 'uploads' in qs:
                    uid = uuid.uuid4().hex
                    xml = ('<InitiateMultipartUploadResult><Bucket>%s</Bucket><Key>%s</Key><UploadId>%s</UploadId>'
                           '</InitiateMultipartUploadResult>' % (bucket, k, uid))
                else:
                    parts = STATE['objects'].pop('_parts/' + qs['uploadId'][0], {})
                    data = b''.join(parts[n] for n in sorted(parts))
                    STATE['objects'][key] = (data, 'application/octet-stream')
                    xml = ('<CompleteMultipartUploadResult><Location>%s/%s</Location><Bucket>%s</Bucket><Key>%s</Key>'
                           '<ETag>"%s"</ETag></CompleteMultipartUploadResult>' % (BASE, key, bucket, k,
                                                                                 hashlib.md5(data).hexdigest()))
            return self.send(200, xml.encode(), 'application/xml')
        self.api(u, self.body())

    def chat_stream(self, f):
        """sono_music/drama/chat/stream: server-sent events conversation, delta (one a sentence), done."""
        with LOCK:
            got = chat_start(f)
        if isinstance(got, dict):
            return self.send(200, json.dumps(got, ensure_ascii=False).encode('utf-8'))
        c, sentences = got
        self.send_response(200)
        self.send_header('Content-Type', 'text/event-stream;charset=UTF-8')
        self.send_header('Cache-Control', 'no-cache')
        self.send_header('Connection', 'close')
        self.end_headers()
        self.close_connection = True

        def event(name, obj):
            self.wfile.write(('event: %s\ndata: %s\n\n' % (name, json.dumps(obj, ensure_ascii=False))).encode('utf-8'))
            self.wfile.flush()
        try:
            event('conversation', {'id': c['id']})
            for sentence in sentences:
                time.sleep(0.05)
                event('delta', {'content': sentence})
            with LOCK:
                chat_finish(c, ''.join(sentences))
                done = {k: v for k, v in c.items() if k != 'userId'}
            event('done', done)
        except (BrokenPipeError, ConnectionResetError):
            pass  # the app cancelled the stream; the reply is not kept

    def api(self, u, raw):
        q = {k: v[-1] for k, v in parse_qs(u.query, keep_blank_values=True).items()}
        ctype = self.headers.get('Content-Type') or ''
        f, body = {}, None
        if 'json' in ctype:
            try:
                body = json.loads(raw.decode('utf-8') or 'null')
            except ValueError:
                body = None
            if isinstance(body, dict) and unquote(u.path).startswith('/admin/'):
                f = {k: str(v) for k, v in body.items()}
        elif raw:
            f = {k: v[-1] for k, v in parse_qs(raw.decode('utf-8'), keep_blank_values=True).items()}
        if unquote(u.path) == '/sono_music/drama/chat/stream':
            return self.chat_stream(f)
        try:
            with LOCK:
                reply = handle(unquote(u.path).lstrip('/'), q, f, body, self.command)
        except (KeyError, ValueError) as e:
            reply = fail(400, '参数错误：%s' % e)
        self.send(200, json.dumps(reply, ensure_ascii=False).encode('utf-8'))


def main():
    global BASE, TASK_SECONDS
    ap = argparse.ArgumentParser(description='stand-in backend')
    ap.add_argument('--port', type=int, default=18080)
    ap.add_argument('--account', action='append', default=[], help='NAME:PASSWORD (no coins)')
    ap.add_argument('--task-seconds', type=float, default=3.0)
    o = ap.parse_args()
    TASK_SECONDS = o.task_seconds
    for acc in o.account:
        n, _, p = acc.partition(':')
        add_account(n, p)
    srv = ThreadingHTTPServer(('127.0.0.1', o.port), Handler)
    BASE = 'http://127.0.0.1:%d' % srv.server_address[1]
    print('backend ready on %s' % BASE, flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
