
/*
 * The Android side of logmeonce.js. The app's bridge is window.logmeonceBackground (an
 * extension.Extension, which takes strings and numbers); the app calls back through
 * window.logmeonceContentScript: invoke(method, window, args) for the answers of its popups
 * (RememberPassword -> savePManager, the account list -> loginSite) and ajax.success/error for
 * Extension.ajax. The app adds a wrapper around logmeonce.load that sets the bridge, the server
 * and the user; load runs once a page, after this script.
 */
logmeonce.call = function (method) {
    var background = this.browser.background;
    if (background && background[method])
        background[method].apply(background, Array.prototype.slice.call(arguments, 1));
};

logmeonce.invokable = {savePManager: true, loginSite: true};

if (!window.logmeonceContentScript) {
    window.logmeonceContentScript = {
        invoke: function (method, target, args) {
            if (logmeonce.invokable[method] && logmeonce.user)
                logmeonce[method](target, args);
        },
        ajax: {
            success: function (id, result) {
                logmeonce.ajaxDone(id, result);
            },
            error: function (id, result, message) {
                logmeonce.ajaxDone(id, result, String(message));
            }
        }
    };
    setTimeout(function () {
        logmeonce.load();
    }, 0);
}
