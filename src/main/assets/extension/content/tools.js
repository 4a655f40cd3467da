
/*
 * Finding and working a page's login form, for logmeonce.js.
 * A login form is a form (or, for fields outside any form, the page) with exactly one visible
 * password field: two or three are a sign-up or change-password form. Its user name field is the
 * last visible text, e-mail or phone field before the password field.
 */
var tools = {
    hostOf: function (url) {
        var match = /^[a-z][a-z0-9+.\-]*:\/\/(?:[^@\/?#]*@)?([^:\/?#]*)/i.exec(url || "");
        return match ? match[1].toLowerCase() : "";
    },

    /** A site name for a host, as Site.HostToName gives it: www.mail.example.co.uk -> example.co.uk. */
    hostToName: function (host) {
        var parts = host.split("."), take = 2;
        if (/^[0-9]+$/.test(parts.join("")) || parts.length <= 2 || host.indexOf(" ") >= 0)
            return host;
        if (["com", "net", "org", "edu", "gov", "mil", "co"].indexOf(parts[parts.length - 2]) >= 0)
            take = 3;
        return parts.slice(parts.length - take).join(".");
    },

    visible: function (element) {
        return !element.disabled && element.type !== "hidden" && logmeonce.$.expr.filters.visible(element);
    },

    isTextField: function (element) {
        var type = (element.getAttribute("type") || "text").toLowerCase();
        return type === "text" || type === "email" || type === "tel";
    },

    /** The visible inputs of a form, or of the page outside any form (form null), in page order. */
    inputs: function (form) {
        var all = (form || document).getElementsByTagName("input"), out = [], i;
        for (i = 0; i < all.length; i++)
            if ((form || !all[i].form) && this.visible(all[i]))
                out.push(all[i]);
        return out;
    },

    passwordFields: function (form) {
        return logmeonce.$.grep(this.inputs(form), function (input) {
            return input.type === "password";
        });
    },

    /** The last visible text field before the password field, or null. */
    usernameField: function (form, password) {
        var inputs = this.inputs(form), found = null, i;
        for (i = 0; i < inputs.length && inputs[i] !== password; i++)
            if (this.isTextField(inputs[i]))
                found = inputs[i];
        return found;
    },

    /** The page's login forms: {form, username, password} for each container with one password field. */
    loginForms: function () {
        var containers = [null].concat(Array.prototype.slice.call(document.forms)), out = [], passwords, i;
        for (i = 0; i < containers.length; i++) {
            passwords = this.passwordFields(containers[i]);
            if (passwords.length === 1)
                out.push({form: containers[i], password: passwords[0], username: this.usernameField(containers[i], passwords[0])});
        }
        return out;
    },

    fire: function (element, type) {
        var event = document.createEvent("HTMLEvents");
        event.initEvent(type, true, true);
        return element.dispatchEvent(event);
    },

    /** Types a value the way a person would, so that the page's own scripts see it. */
    fill: function (element, value) {
        if (element.focus)
            element.focus();
        element.value = value;
        this.fire(element, "input");
        this.fire(element, "change");
    },

    submitButton: function (form) {
        var candidates = (form || document).querySelectorAll("input, button"), type, i;
        for (i = 0; i < candidates.length; i++) {
            type = (candidates[i].getAttribute("type") || (candidates[i].tagName === "BUTTON" ? "submit" : "text")).toLowerCase();
            if ((type === "submit" || type === "image") && (form || !candidates[i].form) && this.visible(candidates[i]))
                return candidates[i];
        }
        return null;
    },

    /**
     * Sends a login form: a click on its submit button, else the form's submit event and, when the
     * page lets it, the form itself; a form-less login gets Enter in its password field.
     */
    submit: function (login) {
        var button = this.submitButton(login.form), event;
        if (button)
            button.click();
        else if (login.form) {
            if (this.fire(login.form, "submit"))
                login.form.submit();
        } else {
            event = document.createEvent("HTMLEvents");
            event.initEvent("keydown", true, true);
            event.keyCode = event.which = 13;
            event.key = "Enter";
            login.password.dispatchEvent(event);
        }
    }
};
