// The page engine of the browser tests (PageEngine.java drives it): a small DOM, enough for the
// tests' pages, jQuery 1.8.3 and the app's extension scripts, in node without extra packages.
// Commands come as JSON lines on stdin, events go as JSON lines to stdout:
//   {cmd:"open", url, bridge:[methods]} -> {event:"loaded", url, title}: the page (or the answer
//       to the form just sent) read and its inline scripts run; bridge is window.logmeonceBackground
//   {cmd:"eval", js}, {cmd:"type", selector, value}, {cmd:"click", selector}, {cmd:"values", selector}
//   events on the way: {event:"bridge", method, args}, {event:"navigate", url}, {event:"error", message}
//   and {event:"idle"} when a command is done and the page's timers have run (in virtual time).
'use strict';
const vm = require('vm');
const readline = require('readline');

const VOID = new Set(['area', 'base', 'br', 'col', 'embed', 'hr', 'img', 'input', 'link', 'meta', 'source', 'wbr']);
const RAW = new Set(['script', 'style', 'textarea', 'title']);
const emit = (o) => process.stdout.write(JSON.stringify(o) + '\n');

class Event {
    constructor(type, init) {
        this.initEvent(type, init && init.bubbles, init && init.cancelable);
    }
    initEvent(type, bubbles, cancelable) {
        Object.assign(this, {type, bubbles: !!bubbles, cancelable: !!cancelable, defaultPrevented: false, stopped: false, timeStamp: Date.now()});
    }
    preventDefault() { if (this.cancelable) this.defaultPrevented = true; }
    stopPropagation() { this.stopped = true; }
    stopImmediatePropagation() { this.stopped = true; }
}

class Node {
    constructor(doc, type, name) {
        Object.assign(this, {ownerDocument: doc, nodeType: type, nodeName: name, childNodes: [], parentNode: null, listeners: {}});
    }
    get firstChild() { return this.childNodes[0] || null; }
    get lastChild() { return this.childNodes[this.childNodes.length - 1] || null; }
    sibling(step) { return this.parentNode ? this.parentNode.childNodes[this.parentNode.childNodes.indexOf(this) + step] || null : null; }
    get nextSibling() { return this.sibling(1); }
    get previousSibling() { return this.sibling(-1); }
    appendChild(child) { return this.insertBefore(child, null); }
    insertBefore(child, ref) {
        if (child.nodeType === 11) {
            child.childNodes.slice().forEach((c) => this.insertBefore(c, ref));
            return child;
        }
        if (child.parentNode) child.parentNode.removeChild(child);
        const at = ref ? this.childNodes.indexOf(ref) : -1;
        this.childNodes.splice(at < 0 ? this.childNodes.length : at, 0, child);
        child.parentNode = this;
        return child;
    }
    removeChild(child) {
        const at = this.childNodes.indexOf(child);
        if (at >= 0) this.childNodes.splice(at, 1);
        child.parentNode = null;
        return child;
    }
    replaceChild(child, old) { this.insertBefore(child, old); return this.removeChild(old); }
    contains(node) { for (; node; node = node.parentNode) if (node === this) return true; return false; }
    get textContent() { return this.nodeType === 3 || this.nodeType === 8 ? this.nodeValue : this.childNodes.map((c) => c.textContent).join(''); }
    set textContent(text) { this.childNodes = []; this.appendChild(this.ownerDocument.createTextNode(text)); }
    descendants(out) {
        for (const c of this.childNodes) if (c.nodeType === 1) { out.push(c); c.descendants(out); }
        return out;
    }
    getElementsByTagName(tag) {
        tag = tag.toUpperCase();
        return this.descendants([]).filter((e) => tag === '*' || e.tagName === tag);
    }
    getElementsByClassName(name) { return this.descendants([]).filter((e) => e.className.split(/\s+/).includes(name)); }
    querySelectorAll(selector) { return select(this, selector); }
    querySelector(selector) { return select(this, selector)[0] || null; }
    addEventListener(type, fn, capture) { (this.listeners[type] = this.listeners[type] || []).push({fn, capture: !!capture}); }
    removeEventListener(type, fn, capture) {
        this.listeners[type] = (this.listeners[type] || []).filter((l) => l.fn !== fn || l.capture !== !!capture);
    }
    fire(event, capture, phase) {
        event.currentTarget = this;
        event.eventPhase = phase;
        for (const l of (this.listeners[event.type] || []).slice())
            if (!event.stopped && (phase === 2 || l.capture === capture)) {
                try {
                    typeof l.fn === 'function' ? l.fn.call(this, event) : l.fn.handleEvent(event);
                } catch (e) {
                    emit({event: 'error', message: 'listener: ' + (e && e.stack || e)});
                }
            }
    }
    dispatchEvent(event) {
        const path = [];
        for (let n = this.parentNode; n; n = n.parentNode) path.push(n);
        if (path.length && path[path.length - 1].nodeType === 9) path.push(path[path.length - 1].defaultView);
        event.target = this;
        for (let i = path.length - 1; i >= 0 && !event.stopped; i--) path[i].fire(event, true, 1);
        if (!event.stopped) this.fire(event, false, 2);
        for (let i = 0; i < path.length && event.bubbles && !event.stopped; i++) path[i].fire(event, false, 3);
        return !event.defaultPrevented;
    }
    cloneNode(deep) {
        const copy = this.nodeType === 1 ? this.ownerDocument.createElement(this.tagName)
            : Object.assign(new Node(this.ownerDocument, this.nodeType, this.nodeName), {nodeValue: this.nodeValue});
        if (this.nodeType === 1) {
            this.attrs.forEach((v, k) => copy.setAttribute(k, v));
            copy.own = Object.assign({}, this.own);
        }
        if (deep) this.childNodes.forEach((c) => copy.appendChild(c.cloneNode(true)));
        return copy;
    }
}

const camel = (name) => name.trim().toLowerCase().replace(/-([a-z])/g, (m, c) => c.toUpperCase());

function styleOf(element) {
    const style = {
        getPropertyValue: (name) => style[camel(name)] || '',
        setProperty: (name, value) => { style[camel(name)] = value; },
        removeProperty: (name) => { delete style[camel(name)]; }
    };
    Object.defineProperty(style, 'cssText', {
        get: () => Object.keys(style).filter((k) => typeof style[k] === 'string').map((k) => k + ':' + style[k]).join(';'),
        set: (text) => {
            Object.keys(style).filter((k) => typeof style[k] === 'string').forEach((k) => delete style[k]);
            String(text).split(';').forEach((rule) => {
                const at = rule.indexOf(':');
                if (at > 0) style[camel(rule.slice(0, at))] = rule.slice(at + 1).trim();
            });
            element.attrs.set('style', style.cssText);
        }
    });
    return style;
}

const FIELDS = new Set(['INPUT', 'SELECT', 'TEXTAREA', 'BUTTON']);

class Element extends Node {
    constructor(doc, tag) {
        super(doc, 1, tag.toUpperCase());
        this.tagName = this.nodeName;
        this.attrs = new Map();
        this.own = {};
        this.style = styleOf(this);
    }
    getAttribute(name) { name = name.toLowerCase(); return this.attrs.has(name) ? this.attrs.get(name) : null; }
    setAttribute(name, value) {
        name = name.toLowerCase();
        if (name === 'style') this.style.cssText = value;
        this.attrs.set(name, String(value));
    }
    removeAttribute(name) { this.attrs.delete(name.toLowerCase()); }
    hasAttribute(name) { return this.attrs.has(name.toLowerCase()); }
    get attributes() { return [...this.attrs].map(([name, value]) => ({name, value, specified: true})); }
    get id() { return this.getAttribute('id') || ''; }
    set id(v) { this.setAttribute('id', v); }
    get className() { return this.getAttribute('class') || ''; }
    set className(v) { this.setAttribute('class', v); }
    get name() { return this.getAttribute('name') || ''; }
    set name(v) { this.setAttribute('name', v); }
    get type() {
        const type = (this.getAttribute('type') || '').toLowerCase();
        return this.tagName === 'BUTTON' ? type || 'submit' : this.tagName === 'INPUT' ? type || 'text' : type;
    }
    set type(v) { this.setAttribute('type', v); }
    get value() {
        if ('value' in this.own) return this.own.value;
        if (this.tagName === 'TEXTAREA') return this.textContent;
        const v = this.getAttribute('value');
        return v !== null ? v : (this.type === 'checkbox' || this.type === 'radio') ? 'on' : '';
    }
    set value(v) { this.own.value = String(v); }
    get checked() { return 'checked' in this.own ? this.own.checked : this.hasAttribute('checked'); }
    set checked(v) { this.own.checked = !!v; }
    get selected() { return 'selected' in this.own ? this.own.selected : this.hasAttribute('selected'); }
    set selected(v) { this.own.selected = !!v; }
    get disabled() { return 'disabled' in this.own ? this.own.disabled : this.hasAttribute('disabled'); }
    set disabled(v) { this.own.disabled = !!v; }
    get readOnly() { return this.hasAttribute('readonly'); }
    get href() { return this.getAttribute('href'); }
    get enctype() { return this.tagName === 'FORM' ? 'application/x-www-form-urlencoded' : undefined; }
    get form() {
        if (!FIELDS.has(this.tagName)) return undefined;
        for (let n = this.parentNode; n; n = n.parentNode) if (n.tagName === 'FORM') return n;
        return null;
    }
    get elements() { return this.descendants([]).filter((e) => FIELDS.has(e.tagName)); }
    get innerHTML() { return this.childNodes.map(serialize).join(''); }
    set innerHTML(html) {
        this.childNodes.forEach((c) => { c.parentNode = null; });
        this.childNodes = [];
        parse(this.ownerDocument, String(html), this);
    }
    get outerHTML() { return serialize(this); }
    shown() {
        for (let n = this; n; n = n.parentNode) {
            if (n.nodeType === 9) return true;
            if (n.nodeType === 1 && (n.style.display === 'none' || n.hasAttribute('hidden') || (n.tagName === 'INPUT' && n.type === 'hidden'))) return false;
        }
        return false;
    }
    get offsetWidth() { return this.shown() ? 100 : 0; }
    get offsetHeight() { return this.shown() ? 20 : 0; }
    get offsetTop() { return 0; }
    get offsetLeft() { return 0; }
    get offsetParent() { return this.shown() ? this.ownerDocument.body : null; }
    getClientRects() { return this.shown() ? [this.getBoundingClientRect()] : []; }
    getBoundingClientRect() { return {top: 0, left: 0, right: this.offsetWidth, bottom: this.offsetHeight, width: this.offsetWidth, height: this.offsetHeight}; }
    focus() { this.ownerDocument.activeElement = this; }
    blur() { if (this.ownerDocument.activeElement === this) this.ownerDocument.activeElement = this.ownerDocument.body; }
    click() {
        if (this.disabled) return;
        if (this.type === 'checkbox') this.checked = !this.checked;
        if (this.type === 'radio') this.checked = true;
        const event = new Event('click', {bubbles: true, cancelable: true});
        if (this.dispatchEvent(event) && this.form && (this.type === 'submit' || this.type === 'image'))
            this.form.requestSubmit(this);
    }
    requestSubmit(submitter) {
        if (this.dispatchEvent(new Event('submit', {bubbles: true, cancelable: true}))) this.submit(submitter);
    }
    submit(submitter) {
        const data = new URLSearchParams();
        for (const e of this.elements)
            if (e.name && !e.disabled && e.type !== 'file'
                && (!['checkbox', 'radio'].includes(e.type) || e.checked)
                && (!['submit', 'image', 'button', 'reset'].includes(e.type) || e === submitter))
                data.append(e.name, e.value);
        const method = (this.getAttribute('method') || 'get').toUpperCase();
        const url = new URL(this.getAttribute('action') || page.window.location.href, page.window.location.href);
        if (method === 'GET') url.search = data.toString();
        page.navigation = {url: url.href, method, body: method === 'GET' ? null : data.toString()};
    }
}

class Document extends Node {
    constructor(window) {
        super(null, 9, '#document');
        Object.assign(this, {defaultView: window, readyState: 'complete', cookie: '', activeElement: null, nodeValue: null});
    }
    get documentElement() { return this.childNodes.find((n) => n.nodeType === 1) || null; }
    get head() { return this.getElementsByTagName('head')[0] || null; }
    get body() { return this.getElementsByTagName('body')[0] || null; }
    get forms() { return this.getElementsByTagName('form'); }
    get title() { const t = this.getElementsByTagName('title')[0]; return t ? t.textContent : ''; }
    get location() { return this.defaultView.location; }
    createElement(tag) { return new Element(this, tag); }
    createTextNode(text) { return Object.assign(new Node(this, 3, '#text'), {nodeValue: String(text)}); }
    createComment(text) { return Object.assign(new Node(this, 8, '#comment'), {nodeValue: String(text)}); }
    createDocumentFragment() { return new Node(this, 11, '#document-fragment'); }
    createEvent() { return new Event(''); }
    getElementById(id) { return this.descendants([]).find((e) => e.id === id) || null; }
}

// ---- selectors: tags, #id, .class, [attr] and [attr=value], lists and descendants ----
function matchesCompound(e, compound) {
    const re = /([a-zA-Z][\w-]*|\*)|#([\w-]+)|\.([\w-]+)|\[\s*([\w-]+)\s*(?:=\s*(?:"([^"]*)"|'([^']*)'|([^\]\s]+)))?\s*\]/y;
    let at = 0;
    while (at < compound.length) {
        re.lastIndex = at;
        const m = re.exec(compound);
        if (!m) throw Object.assign(new Error('unsupported selector ' + compound), {name: 'SyntaxError'});
        at = re.lastIndex;
        if (m[1] && m[1] !== '*' && e.tagName !== m[1].toUpperCase()) return false;
        if (m[2] && e.id !== m[2]) return false;
        if (m[3] && !e.className.split(/\s+/).includes(m[3])) return false;
        if (m[4]) {
            const want = m[5] !== undefined ? m[5] : m[6] !== undefined ? m[6] : m[7];
            if (!e.hasAttribute(m[4]) || (want !== undefined && e.getAttribute(m[4]) !== want)) return false;
        }
    }
    return true;
}

function select(root, selector) {
    const all = root.descendants([]);
    const groups = selector.split(',').map((s) => s.trim().split(/\s+(?![^\[]*\])/));
    return all.filter((e) => groups.some((parts) => {
        if (!matchesCompound(e, parts[parts.length - 1])) return false;
        let n = e.parentNode;
        for (let i = parts.length - 2; i >= 0; i--) {
            while (n && n !== root && !(n.nodeType === 1 && matchesCompound(n, parts[i]))) n = n.parentNode;
            if (!n || n === root) return false;
            n = n.parentNode;
        }
        return true;
    }));
}

// ---- HTML in and out ----
const decode = (text) => text.replace(/&(#\d+|amp|lt|gt|quot|#39|apos|nbsp);/g, (m, e) =>
    e[0] === '#' ? String.fromCharCode(+e.slice(1)) : {amp: '&', lt: '<', gt: '>', quot: '"', apos: "'", nbsp: '\u00a0'}[e]);
const encode = (text) => String(text).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/"/g, '&quot;');

function parse(doc, html, parent) {
    const tokens = /<!--([\s\S]*?)-->|<![^>]*>|<\/([a-zA-Z][\w:-]*)\s*>|<([a-zA-Z][\w:-]*)((?:\s+[^\s\/>"'=]+(?:\s*=\s*(?:"[^"]*"|'[^']*'|[^\s>]+))?)*)\s*(\/?)>|([^<]+|<)/g;
    const stack = [parent];
    let m;
    while ((m = tokens.exec(html))) {
        const top = stack[stack.length - 1];
        if (m[1] !== undefined) top.appendChild(doc.createComment(m[1]));
        else if (m[2]) {
            const at = stack.map((n) => n.tagName).lastIndexOf(m[2].toUpperCase());
            if (at > 0) stack.length = at;
        } else if (m[3]) {
            const element = top.appendChild(doc.createElement(m[3]));
            const attrs = /([^\s\/>"'=]+)(?:\s*=\s*(?:"([^"]*)"|'([^']*)'|([^\s>]+)))?/g;
            let a;
            while ((a = attrs.exec(m[4]))) element.setAttribute(a[1], decode(a[2] !== undefined ? a[2] : a[3] !== undefined ? a[3] : a[4] !== undefined ? a[4] : ''));
            const tag = m[3].toLowerCase();
            if (RAW.has(tag)) {
                const end = html.toLowerCase().indexOf('</' + tag, tokens.lastIndex);
                const text = html.slice(tokens.lastIndex, end < 0 ? html.length : end);
                if (text) element.appendChild(doc.createTextNode(tag === 'script' || tag === 'style' ? text : decode(text)));
                tokens.lastIndex = end < 0 ? html.length : html.indexOf('>', end) + 1;
            } else if (!VOID.has(tag) && !m[5]) stack.push(element);
        } else top.appendChild(doc.createTextNode(decode(m[6])));
    }
}

function serialize(n) {
    if (n.nodeType === 3) return encode(n.nodeValue);
    if (n.nodeType === 8) return '<!--' + n.nodeValue + '-->';
    const tag = n.tagName.toLowerCase();
    const open = '<' + tag + [...n.attrs].map(([k, v]) => ' ' + k + '="' + encode(v) + '"').join('') + '>';
    return VOID.has(tag) ? open : open + n.innerHTML + '</' + tag + '>';
}

// ---- the page: its window, timers in virtual time, and navigation ----
const page = {window: null, timers: [], clock: 0, nextTimer: 1, navigation: null, pending: {}};

function newWindow(url, bridge) {
    const win = new Node(null, 0, '#window');
    const location = new URL(url);
    Object.assign(win, {
        window: win, self: win, top: win, parent: win, frames: [], console,
        navigator: {userAgent: 'Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 (KHTML, like Gecko) Chrome Mobile Safari/537.36', language: 'en'},
        location: Object.assign(Object.create({toString() { return location.href; }}), {
            href: location.href, protocol: location.protocol, host: location.host, hostname: location.hostname,
            port: location.port, pathname: location.pathname, search: location.search, hash: location.hash, origin: location.origin,
            assign(to) { page.navigation = {url: new URL(to, location.href).href, method: 'GET'}; }
        }),
        crypto: require('crypto').webcrypto,
        Event,
        setTimeout: (fn, ms) => { page.timers.push({id: page.nextTimer, due: page.clock + (+ms || 0), fn}); return page.nextTimer++; },
        clearTimeout: (id) => { page.timers = page.timers.filter((t) => t.id !== id); },
        setInterval: (fn, ms) => win.setTimeout(function again() { fn(); win.setTimeout(again, ms); }, ms),
        clearInterval: (id) => win.clearTimeout(id),
        getComputedStyle: (e) => Object.assign({}, e.style, {display: e.shown() ? e.style.display || 'block' : 'none', getPropertyValue(name) { return this[camel(name)] || ''; }})
    });
    win.document = new Document(win);
    win.logmeonceBackground = {};
    for (const method of bridge || [])
        win.logmeonceBackground[method] = (...args) => emit({event: 'bridge', method, args: args.map((a) => a === undefined ? null : a)});
    page.timers = [];
    page.window = vm.createContext(win);
    return win;
}

function run(code, where) {
    try {
        vm.runInContext(code, page.window, {filename: where});
    } catch (e) {
        emit({event: 'error', message: where + ': ' + (e && e.stack || e)});
    }
}

function runTimers() {
    for (let i = 0; i < 10000 && page.timers.length && !page.navigation; i++) {
        page.timers.sort((a, b) => a.due - b.due || a.id - b.id);
        const timer = page.timers.shift();
        page.clock = Math.max(page.clock, timer.due);
        try {
            timer.fn();
        } catch (e) {
            emit({event: 'error', message: 'timer: ' + (e && e.stack || e)});
        }
    }
}

async function navigate() {
    const nav = page.navigation;
    page.navigation = null;
    page.timers = [];
    const response = await fetch(nav.url, {method: nav.method, body: nav.body || undefined,
        headers: nav.body ? {'Content-Type': 'application/x-www-form-urlencoded'} : {}});
    page.pending[response.url] = await response.text();
    emit({event: 'navigate', url: response.url});
}

function find(selector) {
    const element = page.window.document.querySelector(selector);
    if (!element) throw new Error('no element ' + selector);
    return element;
}

async function handle(command) {
    if (command.cmd === 'open') {
        let html = page.pending[command.url];
        delete page.pending[command.url];
        if (html === undefined) html = await (await fetch(command.url)).text();
        const win = newWindow(command.url, command.bridge);
        parse(win.document, html, win.document);
        if (!win.document.body) win.document.documentElement.appendChild(win.document.createElement('body'));
        win.document.getElementsByTagName('script').forEach((s, i) => run(s.textContent, command.url + '#script' + i));
        emit({event: 'loaded', url: command.url, title: win.document.title});
    } else if (command.cmd === 'eval') {
        run(command.js, 'injected');
    } else if (command.cmd === 'type') {
        const field = find(command.selector);
        field.focus();
        field.value = command.value;
        ['input', 'change'].forEach((type) => field.dispatchEvent(new Event(type, {bubbles: true})));
    } else if (command.cmd === 'click') {
        find(command.selector).click();
    } else if (command.cmd === 'values') {
        emit({event: 'values', values: page.window.document.querySelectorAll(command.selector)
            .map((e) => e.type === 'checkbox' || e.type === 'radio' ? String(e.checked) : e.value)});
    }
    runTimers();
    if (page.navigation) await navigate();
}

const queue = [];
let busy = false;
readline.createInterface({input: process.stdin}).on('line', (line) => {
    queue.push(JSON.parse(line));
    if (!busy) drain();
});

async function drain() {
    busy = true;
    while (queue.length) {
        try {
            await handle(queue.shift());
        } catch (e) {
            emit({event: 'error', message: 'engine: ' + (e && e.stack || e)});
        }
        emit({event: 'idle'});
    }
    busy = false;
}
