
/*
 * The vault's encryption in the page, on sjcl: the same blobs as extension/Tools.java.
 * A blob is Base64 of one of
 *   0x00 | IV[16] | reserved[16] | AES-256-CBC ciphertext            (legacy)
 *   0x01 | CRC32 of the plain text[4] | IV[16] | reserved[16] | AES-256-CBC ciphertext
 *   0x02 | IV[16] | AES-256-GCM ciphertext with its 128-bit tag
 * and the AES key is the SHA-256 of the key bytes. Bytes are plain arrays of numbers 0-255.
 */
var lmoCrypto = {
    toBits: function (bytes) {
        var out = [], word = 0, i;
        for (i = 0; i < bytes.length; i++) {
            word = word << 8 | bytes[i];
            if ((i & 3) === 3) {
                out.push(word);
                word = 0;
            }
        }
        if (i & 3)
            out.push(sjcl.bitArray.partial(8 * (i & 3), word));
        return out;
    },

    fromBits: function (bits) {
        var out = [], length = sjcl.bitArray.bitLength(bits) / 8, word = 0, i;
        for (i = 0; i < length; i++) {
            if ((i & 3) === 0)
                word = bits[i / 4];
            out.push(word >>> 24);
            word <<= 8;
        }
        return out;
    },

    fromBase64: function (text) {
        return this.fromBits(sjcl.codec.base64.toBits(text));
    },

    toBase64: function (bytes) {
        return sjcl.codec.base64.fromBits(this.toBits(bytes));
    },

    /** Text as Tools.encrypt takes it: one byte a character, or UTF-8 when a character is past 255. */
    textBytes: function (text) {
        var bytes = [], i;
        for (i = 0; i < text.length; i++) {
            if (text.charCodeAt(i) > 255)
                return this.fromBits(sjcl.codec.utf8String.toBits(text));
            bytes.push(text.charCodeAt(i));
        }
        return bytes;
    },

    /** Bytes as Tools.decrypt gives them back: UTF-8, or one character a byte where that fails. */
    bytesText: function (bytes) {
        try {
            return sjcl.codec.utf8String.fromBits(this.toBits(bytes));
        } catch (e) {
            return String.fromCharCode.apply(null, bytes);
        }
    },

    crc32: function (bytes) {
        var crc = -1, i, k;
        for (i = 0; i < bytes.length; i++) {
            crc ^= bytes[i];
            for (k = 0; k < 8; k++)
                crc = (crc >>> 1) ^ (0xEDB88320 & -(crc & 1));
        }
        return (crc ^ -1) >>> 0;
    },

    randomBytes: function (count) {
        var random = new Uint8Array(count);
        window.crypto.getRandomValues(random);
        return Array.prototype.slice.call(random);
    },

    cipher: function (key) {
        return new sjcl.cipher.aes(sjcl.hash.sha256.hash(this.toBits(key)));
    },

    /** AES-CBC with PKCS#7 padding, one 16-byte block at a time. */
    cbc: function (aes, iv, data, decrypt) {
        var out = [], previous = this.toBits(iv), block, result, pad, i;
        if (!decrypt) {
            pad = 16 - data.length % 16;
            data = data.slice(0);
            for (i = 0; i < pad; i++)
                data.push(pad);
        } else if (data.length === 0 || data.length % 16) {
            throw new Error("AES-256 decryption: input is not whole blocks");
        }
        for (i = 0; i < data.length; i += 16) {
            block = this.toBits(data.slice(i, i + 16));
            if (decrypt) {
                result = this.xor(aes.decrypt(block), previous);
                previous = block;
            } else {
                result = previous = aes.encrypt(this.xor(block, previous));
            }
            out = out.concat(this.fromBits(result));
        }
        if (decrypt) {
            pad = out[out.length - 1];
            if (pad < 1 || pad > 16)
                throw new Error("AES-256 decryption: bad padding");
            out = out.slice(0, out.length - pad);
        }
        return out;
    },

    xor: function (a, b) {
        return [a[0] ^ b[0], a[1] ^ b[1], a[2] ^ b[2], a[3] ^ b[3]];
    },

    decryptBytes: function (blob, key) {
        var data = this.fromBase64(blob), aes = this.cipher(key), plain, crc;
        if (data[0] === 0 && data.length > 33)
            return this.cbc(aes, data.slice(1, 17), data.slice(33), true);
        if (data[0] === 1 && data.length > 37) {
            plain = this.cbc(aes, data.slice(5, 21), data.slice(37), true);
            crc = ((data[1] << 24) | (data[2] << 16) | (data[3] << 8) | data[4]) >>> 0;
            if (crc !== this.crc32(plain))
                throw new Error("AES-256 decryption: CRC check failed");
            return plain;
        }
        if (data[0] === 2 && data.length > 17)
            return this.fromBits(sjcl.mode.gcm.decrypt(aes, this.toBits(data.slice(17)), this.toBits(data.slice(1, 17)), [], 128));
        throw new Error("AES-256 decryption: unknown cipher or short input");
    },

    /** A type-1 blob (AES-256-CBC with the CRC32 of the plain bytes), as Tools.encrypt makes. */
    encryptBytes: function (bytes, key) {
        var crc = this.crc32(bytes), iv = this.randomBytes(16), header = [1, crc >>> 24, (crc >>> 16) & 255, (crc >>> 8) & 255, crc & 255], i;
        header = header.concat(iv);
        for (i = 0; i < 16; i++)
            header.push(0);
        return this.toBase64(header.concat(this.cbc(this.cipher(key), iv, bytes, false)));
    },

    decrypt: function (blob, key) {
        return this.bytesText(this.decryptBytes(blob, key));
    },

    encrypt: function (text, key) {
        return this.encryptBytes(this.textBytes(text), key);
    },

    /**
     * The key of a site's values, as Tools.key finds it: the user's key (opened with a share
     * entry of the user's own id where there is one), and the site's own key opened with its
     * group's key, the key shared by its owner, or the user's key.
     */
    siteKey: function (site, user, key) {
        var share = user.share || {}, groups = [].concat(site && site.group !== undefined && site.group !== null ? site.group : []),
            shared = site && site.user !== undefined && site.user !== null, group = null, ownerKey, i;
        if (share[user.id])
            key = this.decryptBytes(share[user.id], key);
        ownerKey = function (crypto) {
            var userKey = (user.owner !== undefined && user.owner !== site.user) ? crypto.decryptBytes(share[user.owner], key) : key;
            return crypto.decryptBytes(share[site.user], userKey);
        };
        if (site && site.key) {
            for (i = 0; shared && groups.length && i < (user.groups || []).length; i++)
                if (user.groups[i].id === groups[0] && user.groups[i].key)
                    group = user.groups[i];
            if (group)
                return this.decryptBytes(site.key, this.decryptBytes(group.key, key));
            if (shared && share[site.user])
                return this.decryptBytes(site.key, ownerKey(this));
            return this.decryptBytes(site.key, key);
        }
        if (shared && share[site.user])
            return ownerKey(this);
        return key;
    }
};
