// Talnorix page: finds table servers, creates and joins tables, plays and talks.
// Native bridges (TalnorixNative, TalnorixBluetooth, TalnorixTail, TalnorixAudio, TalnorixUpdate)
// exist only in the app's WebView; in a plain browser their parts stay hidden.
'use strict';

const native = window.TalnorixNative, bt = window.TalnorixBluetooth, tail = window.TalnorixTail;
const audio = window.TalnorixAudio, update = window.TalnorixUpdate;
const $ = (selector) => document.querySelector(selector);
const esc = (text) => String(text).replace(/[&<>"']/g, (c) => '&#' + c.charCodeAt(0) + ';');
const json = (text, fallback) => { try { return JSON.parse(text); } catch (e) { return fallback; } };

const here = { kind: 'http', base: location.origin, name: 'Bu telefon' };
let servers = [here], server = here, table = null, poll = null, btId = 0;
const btWaiting = {};

function say(text) { $('#msg').textContent = text || ''; $('#msg').hidden = !text; }

// --- Talking to the chosen table server (HTTP or Bluetooth) ---
function api(path, body) {
  if (server.kind === 'bt') {
    return new Promise((resolve) => {
      const id = String(++btId);
      btWaiting[id] = resolve;
      bt.request(server.address, '/api/' + path, JSON.stringify(body || {}), id);
    });
  }
  return fetch(server.base + '/api/' + path, { method: 'POST', headers: { 'Content-Type': 'application/json' }, body: JSON.stringify(body || {}) })
    .then((r) => r.json())
    .catch(() => ({ ok: false, error: 'Masaya ulaşılamadı' }));
}
window.zBluetoothResult = (id, text) => { const done = btWaiting[id]; delete btWaiting[id]; if (done) done(json(text, { ok: false, error: 'Bluetooth yanıtı okunamadı' })); };

async function call(path, body) {
  const answer = await api(path, body);
  say(answer.ok ? '' : answer.error || 'İstek başarısız');
  return answer.ok ? answer : null;
}

// --- Tokens kept for "my tables" ---
function tokens() { return json(localStorage.getItem('talnorixTokens'), []) || []; }
function keep(code, token) { localStorage.setItem('talnorixTokens', JSON.stringify(tokens().concat([{ code, token }]).slice(-40))); }

// --- Home: servers, rooms, create, join, my tables ---
function myName() { return $('#name') ? $('#name').value.trim() : ''; }

async function home() {
  stopTable();
  const info = native ? json(native.info(), {}) : {};
  $('#app').innerHTML = `
    <h2>Masalar</h2>
    <ul id="servers"></ul>
    ${native ? '<div class="row"><button id="scan">Masa ara</button></div>' : ''}
    ${info.url ? `<p class="hint">Arkadaşların tarayıcıdan şu adresi açabilir: <b>${esc(info.url)}</b></p>` : ''}
    <h2 id="where"></h2>
    <div class="row"><input id="name" placeholder="Adın" value="${esc(localStorage.getItem('talnorixName') || '')}"></div>
    <div class="row"><input id="table" placeholder="Masa adı"><button id="create">Masa aç</button></div>
    <div class="row"><input id="code" placeholder="Masa kodu" inputmode="numeric"><button id="join">Katıl</button></div>
    <h2>Açık masalar</h2><ul id="rooms"></ul>
    <h2>Masalarım</h2><ul id="mine"></ul>`;
  $('#name').onchange = () => localStorage.setItem('talnorixName', myName());
  if (native) $('#scan').onclick = scan;
  $('#create').onclick = () => { if (named()) enter('create', { name: myName(), table: $('#table').value.trim() }); };
  $('#join').onclick = () => join($('#code').value.trim());
  showServers();
  await showRooms();
}

function named() { if (!myName()) { say('Önce adını yaz'); return false; } localStorage.setItem('talnorixName', myName()); return true; }
function join(code) { if (!code) { say('Masa kodunu yaz'); return; } if (named()) enter('join', { code, name: myName() }); }

function showServers() {
  $('#servers').innerHTML = servers.map((s, i) => `<li class="${s === server ? 'chosen' : ''}"><span>${esc(s.name)}${s.rooms !== undefined ? ` · ${s.rooms} masa` : ''}</span><button class="ghost" data-server="${i}">Seç</button></li>`).join('');
  document.querySelectorAll('[data-server]').forEach((b) => { b.onclick = () => choose(servers[b.dataset.server]); });
}

function choose(next) {
  if (server.kind === 'bt' && next !== server) bt.disconnect();
  server = next;
  if (!servers.includes(next)) servers.push(next);
  home();
}

async function showRooms() {
  $('#where').textContent = server.name;
  const rooms = await call('rooms');
  $('#rooms').innerHTML = rooms && rooms.rooms.length ? rooms.rooms.map((r) => `<li><span>${esc(r.name)} · ${esc(r.code)} · ${r.players}/${r.seats}</span><button class="ghost" data-code="${esc(r.code)}">Katıl</button></li>`).join('') : '<li class="hint">Açık masa yok</li>';
  document.querySelectorAll('[data-code]').forEach((b) => { b.onclick = () => join(b.dataset.code); });
  const mine = await api('mine', { tokens: tokens().map((t) => t.token) });
  $('#mine').innerHTML = mine.ok && mine.rooms.length ? mine.rooms.map((r) => `<li><span>${esc(r.name)} · ${esc(r.code)}</span><button class="ghost" data-resume="${esc(r.code)}">Devam et</button></li>`).join('') : '<li class="hint">Kayıtlı masan yok</li>';
  document.querySelectorAll('[data-resume]').forEach((b) => { b.onclick = () => resume(b.dataset.resume); });
}

async function enter(route, body) {
  const answer = await call(route, body);
  if (!answer) return;
  keep(answer.code, answer.token);
  open(answer.code, answer.token, answer.seat, answer.state);
}

async function resume(code) {
  for (const t of tokens().filter((t) => t.code === code)) {
    const answer = await api('resume', { code, token: t.token });
    if (answer.ok) { say(''); open(code, t.token, answer.seat, answer.state); return; }
  }
  say('Bu masada yerin yok');
}

function scan() {
  native.scan();
  say('');
  $('#scan').disabled = true;
  // LAN answers come within 1.3 s; Tailscale tables, probed after them, a few seconds later
  const collect = () => {
    if (!$('#servers')) return;
    const found = json(native.discovered(), []);
    servers = [here].concat(found.map((t) => {
      if (t.tailnet) return { kind: 'tail', host: t.host + ':' + t.port, name: t.name, rooms: t.rooms };
      return { kind: 'http', base: `http://${t.host}:${t.port}`, name: `${t.name} (${t.host})`, rooms: t.rooms };
    })).concat(servers.filter((s) => s.kind === 'bt'));
    servers.filter((s) => s.kind === 'tail').forEach((s) => { const port = tail ? tail.forward(s.host) : -1; s.base = port > 0 ? 'http://127.0.0.1:' + port : ''; });
    servers = servers.filter((s) => s.kind !== 'tail' || s.base);
    if (!servers.some((s) => s.name === server.name)) server = here;
    if (!found.length) say('Yakında masa bulunamadı');
    showServers();
    $('#scan').disabled = false;
  };
  setTimeout(collect, 1800);
  if (tail && tail.active()) setTimeout(collect, 6000);
}

// --- Table view ---
function open(code, token, seat, state) {
  table = { code, token, seat, voice: Math.max(0, ...(state.voice || []).map((c) => c.id)), since: 0, live: false, state };
  $('#app').innerHTML = `
    <h2 id="title"></h2>
    <p class="hint" id="turn"></p>
    <ul id="players"></ul>
    <h2>Hamleler</h2><ul id="moves"></ul>
    <div class="row"><input id="move" placeholder="Hamlen"><button id="play">Oyna</button></div>
    <div class="row"><button id="ptt">Bas konuş</button><button id="live" class="ghost">Canlı ses: kapalı</button></div>
    ${audio ? '<p class="hint" id="route"></p>' : ''}
    <div class="row"><button data-act="leave" class="ghost">Masadan çık</button></div>`;
  $('#play').onclick = play;
  $('[data-act=leave]').onclick = () => { if (server.kind === 'bt') bt.disconnect(); home(); };
  $('#ptt').onpointerdown = talk;
  $('#ptt').onpointerup = $('#ptt').onpointerleave = stopTalk;
  $('#live').onclick = toggleLive;
  draw(state);
  poll = setInterval(refresh, 1500);
}

function stopTable() {
  clearInterval(poll);
  if (table && table.live) toggleLive();
  stopTalk();
  table = null;
}

function draw(state) {
  if (!table || !state) return;
  table.state = state;
  $('#title').textContent = `${state.name} · kod ${state.code}`;
  const turn = state.players[state.turn];
  $('#turn').textContent = state.turn === table.seat ? 'Sıra sende' : `Sıra: ${turn || '-'} · ${state.players.length}/${state.seats} oyuncu`;
  $('#players').innerHTML = state.players.map((p, i) => `<li class="${i === state.turn ? 'turn' : ''}"><span>${i + 1}. ${esc(p)}${i === table.seat ? ' (sen)' : ''}</span></li>`).join('');
  $('#moves').innerHTML = state.moves.length ? state.moves.map((m) => `<li><span>${esc(m.name)}: ${esc(m.text)}</span></li>`).join('') : '<li class="hint">Henüz hamle yok</li>';
  for (const clip of state.voice || []) {
    if (clip.id > table.voice && clip.seat !== table.seat) new Audio(clip.clip).play().catch(() => {});
    table.voice = Math.max(table.voice, clip.id);
  }
  if (audio) $('#route').textContent = 'Ses: ' + routeName(json(audio.status(), {}));
}

function routeName(status) {
  const names = { bluetooth: 'Bluetooth kulaklık', headset: 'Kulaklık', speaker: 'Hoparlör', off: 'Kapalı' };
  return (names[status.route] || status.route || '-') + (status.route !== 'off' && !status.ready ? ' (hazırlanıyor)' : '');
}

async function refresh() {
  if (!table) return;
  const answer = await api('state', { code: table.code, token: table.token, voice: table.voice });
  if (table && answer.ok) draw(answer.state);
}

async function play() {
  const move = $('#move').value.trim();
  if (!move) { say('Hamleni yaz'); return; }
  const answer = await call('action', { code: table.code, token: table.token, move });
  if (answer) { $('#move').value = ''; draw(answer.state); }
}

// --- Voice: push-to-talk clips and live chunks, each a self-contained recording ---
let microphone = null, recorder = null;

async function record(ms) {
  if (!microphone) microphone = await navigator.mediaDevices.getUserMedia({ audio: true });
  return new Promise((resolve) => {
    const parts = [], rec = new MediaRecorder(microphone);
    rec.ondataavailable = (e) => parts.push(e.data);
    rec.onstop = () => { const reader = new FileReader(); reader.onload = () => resolve(reader.result); reader.readAsDataURL(new Blob(parts, { type: rec.mimeType })); };
    rec.start();
    if (ms) setTimeout(() => rec.stop(), ms); else recorder = rec;
  });
}

async function talk() {
  if (!table || recorder) return;
  if (audio) audio.start('ptt');
  $('#ptt').classList.add('on');
  try {
    const clip = await record(0);
    if (table) await call('voice', { code: table.code, token: table.token, clip });
  } catch (e) {
    say('Mikrofon açılamadı');
  }
  if (audio) audio.stop('ptt');
}

function stopTalk() {
  if ($('#ptt')) $('#ptt').classList.remove('on');
  if (recorder) { recorder.stop(); recorder = null; }
}

async function toggleLive() {
  table.live = !table.live;
  $('#live').textContent = 'Canlı ses: ' + (table.live ? 'açık' : 'kapalı');
  $('#live').classList.toggle('on', table.live);
  if (!table.live) { if (audio) audio.stop('live'); return; }
  if (audio) audio.start('live');
  const current = table;
  while (current.live && table === current) {
    let chunk = '';
    try { chunk = await record(1000); } catch (e) { say('Mikrofon açılamadı'); current.live = false; break; }
    const answer = await api('live', { code: current.code, token: current.token, chunk, since: current.since });
    if (!answer.ok) continue;
    current.since = answer.last;
    for (const c of answer.chunks) new Audio(c.chunk).play().catch(() => {});
  }
}

// --- Panels in #overlay ---
const panels = {
  Bluetooth: bt && btPanel,
  Tailscale: tail && tailPanel,
  'Güncelleme': update && updatePanel,
};
let shown = null;

function panel(draw) {
  shown = draw;
  $('#overlay').innerHTML = `<div class="panel">${draw()}<div class="row"><button data-act="close" class="ghost">Kapat</button></div></div>`;
  $('[data-act=close]').onclick = () => { shown = null; $('#overlay').innerHTML = ''; };
  if (draw === btPanel) {
    $('#advertise').onclick = () => bt.advertise();
    $('#btscan').onclick = () => bt.scan();
    document.querySelectorAll('[data-address]').forEach((b) => {
      b.onclick = () => { $('[data-act=close]').click(); choose({ kind: 'bt', address: b.dataset.address, name: b.dataset.name + ' (Bluetooth)' }); };
    });
  }
  if (draw === updatePanel) {
    $('#check').onclick = () => update.check();
    if ($('#install')) $('#install').onclick = () => update.install();
    $('#saveServer').onclick = () => update.setServer($('#server').value.trim());
  }
}
function redraw(draw) { if (shown === draw) panel(draw); }

function btPanel() {
  const s = json(bt.status(), {});
  const devices = (s.devices || []).map((d) => `<li><span>${esc(d.name)}${d.paired ? ' · eşli' : ''}</span><button class="ghost" data-address="${esc(d.address)}" data-name="${esc(d.name)}">Bağlan</button></li>`).join('');
  return `<h2>Bluetooth</h2><p>${esc(s.message || '')}</p>
    <p class="hint">Bu cihaz: ${esc(s.name || '-')}${s.listening ? ' · masa açık' : ''}</p>
    <div class="row"><button id="advertise">Bluetooth ile masa aç</button><button id="btscan">Bluetooth ile ara</button></div>
    <ul>${devices || '<li class="hint">Cihaz yok</li>'}</ul>`;
}

function tailPanel() {
  const s = json(tail.status(), {});
  const states = { running: 'Bağlı', off: 'Başlatılıyor', disabled: 'Kapalı (anahtar yok)', safe: 'Güvenli kip', stopped: 'Durdu', error: 'Hata' };
  return `<h2>Tailscale</h2><p>Durum: ${esc(states[s.state] || s.state || '-')}</p>
    ${s.ip ? `<p>Adres: ${esc(s.ip)}</p>` : ''}${s.error ? `<p class="hint">${esc(s.error)}</p>` : ''}`;
}

function updatePanel() {
  const s = json(update.status(), {});
  const states = { idle: 'Denetlenmedi', checking: 'Denetleniyor…', available: 'Yeni sürüm var', none: 'Güncel', downloading: 'İndiriliyor', installing: 'Kuruluyor', permission: 'Kurulum izni bekleniyor', error: 'Hata' };
  const progress = s.state === 'downloading' && s.size ? ` · %${Math.floor((100 * s.done) / s.size)} (${s.done}/${s.size})` : '';
  return `<h2>Güncelleme</h2><p>Durum: ${esc(states[s.state] || s.state)}${progress}</p>
    <p class="hint">Bu sürüm: ${esc(s.currentName)} (${s.currentCode})${s.latestCode ? ` · son sürüm: ${esc(s.latestName)} (${s.latestCode})` : ''}</p>
    ${s.error ? `<p class="hint">${esc(s.error)}</p>` : ''}
    <div class="row"><button id="check">Denetle</button>${s.state === 'available' ? '<button id="install">Kur</button>' : ''}</div>
    <div class="row"><input id="server" placeholder="Sunucu (ör. 192.168.1.5)" value="${esc(update.manual())}"><button id="saveServer" class="ghost">Kaydet</button></div>`;
}

window.zBluetoothChanged = () => redraw(btPanel);
window.onTalnorixUpdate = () => redraw(updatePanel);

$('#panels').innerHTML = Object.keys(panels).filter((name) => panels[name]).map((name) => `<button data-panel="${name}">${name}</button>`).join('');
document.querySelectorAll('[data-panel]').forEach((b) => { b.onclick = () => panel(panels[b.dataset.panel]); });
home();
