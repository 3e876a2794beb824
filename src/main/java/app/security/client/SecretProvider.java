/*
 * Supplies the secret provider base class with a secret, decrypted from constant strings on every
 * call, and a fixed key length of 12. install stores a new instance in the inherited static field.
 */
package app.security.client;

import com.cyvevex.dp4mobile.common.managers.AbstractSecretProvider;

import app.crypto.EncryptedStringHelper;

public class SecretProvider extends AbstractSecretProvider {
    public static void install() {
        instance = new SecretProvider();
    }

    @Override
    protected String getSecret() {
        return EncryptedStringHelper.decrypt("58630CF0762FE433C15B2628463F0994",
                "C03AFAE5A638C291071C0926D44F55424F6E58CF2D3D41480C7A6A1109B584BAAEB7B3BE71877F2C8CE8A6AFB48D66FF7B13E81E8F35C045A529443E173F4067");
    }

    @Override
    protected int getKeyLength() {
        return 12;
    }
}
