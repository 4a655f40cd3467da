
/*
 * The vault in the page. The app injects these scripts into every page it shows (extension/
 * WebViewClientUtil) and calls load with the signed-in user (extension/Config.toJson): the user's
 * sites, key and lists. Then:
 * - one-tap sign-on: the site the user opened from the vault (its "referred" entry, set by
 *   Site.sso) fills and submits the page's login form;
 * - on any other page with a login form, the one site that matches the page is filled (and
 *   submitted when the site has single sign-on), or the user picks one of several (siteSelectUi,
 *   answered by loginSite);
 * - a password typed into a page is kept (passwordForm) until the next page, which offers to save
 *   it as a new site or to change the stored one (passwordManagerUi, answered by savePManager).
 * The app's bridge (browser.background) and its calls back are in mobile.js.
 */
var logmeonce = {
    browser: {},
    server: null,
    passwordForm: null,
    version: "android-1",
    loginRetry: 60000,
    referralLife: 300000,
    ajaxCalls: {},
    ajaxId: 0,

    load: function (config) {
        this.$ = window.jQuery.noConflict(true);
        this.config = config;
        this.user = config.user;
        this.key = lmoCrypto.fromBase64(config.user.key);
        try {
            this.ready();
        } catch (e) {
            this.log("load: " + e);
        }
    },

    log: function (text) {
        if (this.browser.logs)
            this.call("log", String(text));
    },

    ready: function () {
        var forms = tools.loginForms(), referred = this.referred(location.href), sites;
        this.watch();
        if (this.passwordForm)
            this.offer(forms);
        if (!forms.length)
            return;
        if (referred) {
            referred.referred.loaded = true;
            this.call("synchronize", "site", JSON.stringify(referred));
            this.login(referred, forms, true);
            return;
        }
        sites = this.sitesFor(location.href);
        if (sites.length === 1)
            this.login(sites[0], forms, (sites[0].flags & 1) === 1 && !this.triedLately(sites[0]));
        else if (sites.length > 1)
            this.call("siteSelectUi", JSON.stringify({sites: this.$.map(sites, function (site) {
                var username = logmeonce.credentials(site).username;
                return {id: site.id, name: site.name + (username ? " (" + username + ")" : "")};
            })}));
    },

    // ---- the vault's sites -------------------------------------------------------------------

    site: function (id) {
        return this.$.grep(this.user.sites || [], function (site) {
            return site.id === id;
        })[0] || null;
    },

    /**
     * Whether a stored login is for this address: its login.regex (made by the server) matches
     * it, or, without a usable regex, its host is the address's host.
     */
    matches: function (site, url) {
        var login = site.login || {};
        if (login.type && !(login.type & 1))
            return false;
        if (login.regex) {
            try {
                return new RegExp(login.regex, "i").test(url);
            } catch (e) {
                this.log("bad regex of site " + site.id);
            }
        }
        return !!login.url && tools.hostOf(login.url) === tools.hostOf(url);
    },

    sitesFor: function (url) {
        var self = this;
        return this.$.grep(this.user.sites || [], function (site) {
            return self.matches(site, url);
        });
    },

    /** The site just opened with one-tap sign-on for this address and not logged in yet. */
    referred: function (url) {
        var now = new Date().getTime();
        return this.$.grep(this.user.sites || [], function (site) {
            var referral = site.referred;
            return referral && !referral.loaded && now - referral.time < logmeonce.referralLife
                && (tools.hostOf(referral.url) === tools.hostOf(url) || logmeonce.matches(site, url));
        })[0] || null;
    },

    triedLately: function (site) {
        var now = new Date().getTime();
        return this.$.grep(this.config.loginList || [], function (item) {
            return item.id === site.id && now - item.time < logmeonce.loginRetry;
        }).length > 0;
    },

    /**
     * A site's user name, password and other fields, opened with its key. The user name is the
     * input flagged Username (2), else the first Required (1) text input; the password the one
     * flagged Password (4), else the first Required password input.
     */
    credentials: function (site) {
        var key = lmoCrypto.siteKey(site, this.user, this.key), out = {others: []}, inputs = (site.login || {}).inputs || [], i, input, value;
        for (i = 0; i < inputs.length; i++) {
            input = inputs[i];
            value = input.value;
            if (value && input.type !== "radio" && input.type !== "checkbox")
                value = lmoCrypto.decrypt(value, key);
            if (out.password === undefined && ((input.flags & 4) || ((input.flags & 1) && input.type === "password"))) {
                out.password = value;
                out.passwordName = input.name;
            } else if (out.username === undefined && ((input.flags & 2) || ((input.flags & 1) && input.type === "text"))) {
                out.username = value;
                out.usernameName = input.name;
            } else if (input.name) {
                out.others.push({name: input.name, type: input.type, value: value, checked: (input.flags & 16) === 16});
            }
        }
        return out;
    },

    // ---- logging in --------------------------------------------------------------------------

    /** Fills the login form that best fits the site, and sends it when submit is set. */
    login: function (site, forms, submit) {
        var credentials = this.credentials(site), form = forms[0], i, field;
        for (i = 0; i < forms.length; i++)
            if ((credentials.passwordName && forms[i].password.name === credentials.passwordName)
                || (credentials.usernameName && forms[i].username && forms[i].username.name === credentials.usernameName)) {
                form = forms[i];
                break;
            }
        if (form.username && credentials.username)
            tools.fill(form.username, credentials.username);
        if (credentials.password)
            tools.fill(form.password, credentials.password);
        for (i = 0; i < credentials.others.length; i++) {
            field = (form.form || document).querySelector("[name=\"" + credentials.others[i].name.replace(/["\\]/g, "\\$&") + "\"]");
            if (field && (field.type === "checkbox" || field.type === "radio"))
                field.checked = credentials.others[i].checked;
            else if (field && tools.visible(field))
                tools.fill(field, credentials.others[i].value);
        }
        if (!submit)
            return;
        this.call("synchronize", "loginItem", JSON.stringify({id: site.id, time: new Date().getTime(), url: location.href}));
        this.submitting = true;
        try {
            tools.submit(form);
        } finally {
            this.submitting = false;
        }
    },

    /** The account the user picked for this page (siteSelectUi). */
    loginSite: function (target, args) {
        var site = this.site(args.id), forms = tools.loginForms();
        if (site && forms.length)
            this.login(site, forms, args.force || (site.flags & 1) === 1);
    },

    // ---- passwords typed into pages ----------------------------------------------------------

    /** Keeps what the user sends through a form with a password field (not the vault's own logins). */
    watch: function () {
        var self = this, capture = function (container) {
            if (!self.submitting)
                self.capture(container);
        };
        document.addEventListener("submit", function (event) {
            capture(event.target);
        }, true);
        document.addEventListener("click", function (event) {
            var target = event.target;
            if (target && target.tagName && /^(INPUT|BUTTON)$/.test(target.tagName)
                && /^(submit|image)$/i.test(target.getAttribute("type") || (target.tagName === "BUTTON" ? "submit" : "")))
                capture(target.form);
        }, true);
        document.addEventListener("keydown", function (event) {
            if ((event.keyCode === 13 || event.key === "Enter") && event.target && event.target.tagName === "INPUT")
                capture(event.target.form);
        }, true);
    },

    /**
     * The password (the last filled password field: on a change-password form, the new one) and
     * user name sent from a form. The app keeps them for the next page; a page that stays gets
     * the offer itself a little later.
     */
    capture: function (form) {
        var passwords = this.$.grep(tools.passwordFields(form), function (input) {
            return input.value.length > 0;
        }), username, password, self = this;
        if (!passwords.length)
            return;
        password = passwords[passwords.length - 1];
        username = tools.usernameField(form, passwords[0]);
        this.passwordForm = {
            url: location.href,
            host: tools.hostOf(location.href),
            username: username && username.value ? username.value : null,
            usernameName: username ? username.name || null : null,
            password: lmoCrypto.encrypt(password.value, this.key),
            passwordName: password.name || null,
            passwords: passwords.length
        };
        this.call("synchronize", "passwordForm", JSON.stringify(this.passwordForm));
        clearTimeout(this.offerTimer);
        this.offerTimer = setTimeout(function () {
            self.offer([]);
        }, 2000);
    },

    /**
     * Offers to keep the password sent from the last page: nothing when the vault has it already
     * or the user said never for the host, else a change of the matching account (or of one of
     * the host's accounts, when no user name was sent) or a new site.
     */
    offer: function (forms) {
        var form = this.passwordForm, accounts = [], password, same, sites, i, credentials;
        if (!form || (this.user.never && this.user.never[form.host]))
            return this.forget();
        if (forms.length && form.url === location.href)
            return this.forget();
        password = lmoCrypto.decrypt(form.password, this.key);
        sites = this.sitesFor(form.url);
        for (i = 0; i < sites.length; i++) {
            credentials = this.credentials(sites[i]);
            if (!form.username || credentials.username === form.username)
                accounts.push({id: sites[i].id, username: credentials.username || "", password: credentials.password});
        }
        same = this.$.grep(accounts, function (account) {
            return account.password === password;
        });
        if (same.length)
            return this.forget();
        if (!accounts.length)
            this.offered = {url: form.host, username: form.username, never: true};
        else if (form.username)
            this.offered = {id: accounts[0].id, url: form.host, username: form.username};
        else
            this.offered = {id: accounts[0].id, url: form.host, username: this.$.map(accounts, function (account) {
                return {id: account.id, username: account.username};
            })};
        this.call("passwordManagerUi", JSON.stringify(this.offered));
    },

    forget: function () {
        this.passwordForm = null;
        this.call("synchronize", "passwordForm", "null");
    },

    /** The user's answer to the offer (RememberPassword): save, never or skip. */
    savePManager: function (target, result) {
        var form = this.passwordForm, never, site, password, self = this;
        if (!form)
            return;
        if (result.ui === "never") {
            never = this.user.never || {};
            never[form.host] = true;
            this.user.never = never;
            this.call("synchronize", "never", JSON.stringify(never));
        }
        if (result.ui !== "save")
            return this.forget();
        password = lmoCrypto.decrypt(form.password, this.key);
        site = this.offered && this.offered.id ? this.site(result.id || this.offered.id) : null;
        this.ajax({
            path: site ? "rest/sites/" + site.id : "rest/sites",
            type: "POST",
            data: site ? this.changed(site, password) : this.created(form, password)
        }, function (saved) {
            if (saved && saved.id > 0) {
                self.user.sites = self.$.grep(self.user.sites || [], function (s) {
                    return s.id !== saved.id;
                }).concat([saved]);
                self.call("synchronize", "site", JSON.stringify(saved));
            }
            self.forget();
        }, function (body, message) {
            self.log("saving the password failed: " + message);
        });
    },

    /** A new site, in the form SiteUpdate sends (flags as Site() takes them from the user's settings). */
    created: function (form, password) {
        var settings = this.user.settings, flags = 1, inputs = [];
        if (settings && settings.flags !== undefined)
            flags = ((settings.flags & 0x10) ? 1 : 0) | ((settings.flags & 0x20) ? 2 : 0);
        if (form.username)
            inputs.push({flags: 3, type: "text", name: form.usernameName || "", value: lmoCrypto.encrypt(form.username, this.key)});
        inputs.push({flags: 5, type: "password", name: form.passwordName || "", value: lmoCrypto.encrypt(password, this.key)});
        return this.$.extend({name: tools.hostToName(form.host), url: form.url, inputs: inputs},
            flags > 0 ? {flags: flags} : {}, form.username ? {username: form.username} : {});
    },

    /** A stored site's inputs with the new password, marked changed. */
    changed: function (site, password) {
        var key = lmoCrypto.siteKey(site, this.user, this.key), inputs = [], found = false, i, input, isPassword;
        for (i = 0; i < ((site.login || {}).inputs || []).length; i++) {
            input = site.login.inputs[i];
            isPassword = !found && ((input.flags & 4) || ((input.flags & 1) && input.type === "password"));
            found = found || !!isPassword;
            inputs.push({flags: input.flags, type: input.type, name: input.name || "",
                value: isPassword ? lmoCrypto.encrypt(password, key) : input.value || "", changed: isPassword ? "true" : "false"});
        }
        if (!found)
            inputs.push({flags: 5, type: "password", name: "", value: lmoCrypto.encrypt(password, key), changed: "true"});
        return {inputs: inputs};
    },

    // ---- the server, through the app (Extension.ajax) ---------------------------------------------

    ajax: function (options, success, error) {
        var id = ++this.ajaxId;
        this.ajaxCalls[id] = {success: success, error: error};
        this.call("ajax", id, JSON.stringify({url: this.server + options.path, type: options.type || "GET",
            data: options.data ? this.$.param(options.data) : undefined, version: this.version}));
    },

    ajaxDone: function (id, result, message) {
        var call = this.ajaxCalls[id], text = lmoCrypto.bytesText((result && result.response) || []), body;
        delete this.ajaxCalls[id];
        if (!call)
            return;
        try {
            body = JSON.parse(text);
        } catch (e) {
            body = text;
        }
        if (message === undefined)
            call.success(body);
        else if (call.error)
            call.error(body, message);
    }
};
