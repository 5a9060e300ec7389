package com.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.allaria.gamedoithuong.Game;
import com.allaria.gamedoithuong.Launch;
import com.android.vending.billing.StoreService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InAppHelperTest {
    private static final String PURCHASE =
            "{\"orderId\":\"GPA.1\",\"productId\":\"gold\",\"purchaseToken\":\"tok-1\"}";
    private Game game;
    private KeyPair storeKey;

    @Before
    public void launchWithStoreKey() throws Exception {
        game = Launch.game().get();
        // A fresh RSA key per test. Its Base64 X.509 public key is handed over by functionName 7.
        storeKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String key = Base64.encodeToString(storeKey.getPublic().getEncoded(), Base64.NO_WRAP);
        Game.callOut("{\"functionName\":7,\"params\":[\"" + key + "\"]}");
        // Setting the key is answered with call-in 4 and an empty payload.
        assertEquals("nativeCallIn 4 \n", Launch.nativeCalls());
        StoreService.addItem("gold", "Gold", "1.00");
        // Asks for gold and silver. Only gold is on sale, so only its details come back.
        Game.callOut("{\"functionName\":4,\"params\":[\"gold\",\"silver\"]}");
    }

    private static String sign(KeyPair key, String data) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    private String buyGold() throws Exception {
        Game.callOut("{\"functionName\":8,\"params\":[\"0\"]}");
        Launch.answerBuy(game);
        return Launch.nativeCalls();
    }

    @Test
    public void answersTheDetailsOfKnownItems() {
        assertEquals("nativeCallIn 3 [{\"productId\":\"gold\",\"type\":\"inapp\",\"title\":\"Gold\",\"price\":\"1.00\"}]\n",
                Launch.nativeCalls());
    }

    @Test
    public void answersAnUnpaidBuy() throws Exception {
        // Reads off the details answer first, so buyGold returns only the buy's answer.
        Launch.nativeCalls();
        assertEquals("nativeCallIn 7 1\n", buyGold());
    }

    @Test
    public void consumesAPurchaseSignedByTheStoreKey() throws Exception {
        Launch.nativeCalls();
        StoreService.setPurchase("gold", PURCHASE, sign(storeKey, PURCHASE));
        assertEquals("nativeCallIn 6 " + PURCHASE + "\n", buyGold());
        assertTrue(StoreService.consumed.contains("tok-1"));
    }

    @Test
    public void refusesAPurchaseSignedByAnotherKey() throws Exception {
        Launch.nativeCalls();
        // consumed is static and outlives a test, so it is emptied before checking that nothing is
        // consumed.
        StoreService.consumed.clear();
        KeyPair other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        StoreService.setPurchase("gold", PURCHASE, sign(other, PURCHASE));
        // A signature from another key gives call-in 11, and the purchase is not consumed.
        assertEquals("nativeCallIn 11 \n", buyGold());
        assertTrue(StoreService.consumed.isEmpty());
    }
}
