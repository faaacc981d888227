/*
 * Guards requests with image captchas keyed by the request's session id. getCaptchaImage issues a
 * challenge and returns it as an encoded JPEG, and hasValidCaptchaResponse checks the submitted
 * "captcha" parameter against it. A correct answer is recorded in SuccessTimeStore and a wrong one
 * in AttemptLimiter, which isRecentlySolved and isAttemptAllowed then read. Entries in both stores
 * expire after CAPTCHA_TIMEOUT_MS. Both stores are instance fields, so all callers of one
 * CaptchaService share their state.
 */
package org.velriren.ee.agent.core.management;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import lib.com.octo.captcha.component.image.backgroundgenerator.UniColorBackgroundGenerator;
import lib.com.octo.captcha.component.image.color.RandomRangeColorGenerator;
import lib.com.octo.captcha.component.image.fontgenerator.RandomFontGenerator;
import lib.com.octo.captcha.component.image.textpaster.RandomTextPaster;
import lib.com.octo.captcha.component.image.wordtoimage.ComposedWordToImage;
import lib.com.octo.captcha.component.word.wordgenerator.RandomWordGenerator;
import lib.com.octo.captcha.engine.image.ListImageCaptchaEngine;
import lib.com.octo.captcha.image.gimpy.GimpyFactory;
import lib.com.octo.captcha.service.captchastore.MapCaptchaStore;
import lib.com.octo.captcha.service.image.DefaultManageableImageCaptchaService;
import lib.com.octo.captcha.service.image.ImageCaptchaService;
import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.config.ConfigProperty;

public class CaptchaService {

    ImageCaptchaService captchaService;

    private static final String CAPTCHA_PARAMETER = "captcha";

    private static final String TRY_NUMBER_PARAMETER = "tryNumber";

    private static final Logger LOG = LoggerFactory.getLogger("CaptchaService");

    /**
     * Read once when the class is initialised and used by both stores, so later changes to the
     * setting are not seen here.
     */
    static final int CAPTCHA_TIMEOUT_MS = ConfigProperty.CAPTCHA_TIMEOUT.getIntValue();

    SuccessTimeStore successStore = new SuccessTimeStore();

    AttemptLimiter attemptLimiter = new AttemptLimiter();

    public CaptchaService() {
        // The map-backed store keeps the issued challenge under each captcha id, and
        // validateResponseForID later looks it up there.
        this.captchaService = new DefaultManageableImageCaptchaService(new MapCaptchaStore(),
                new CaptchaImageEngine(),
                180,
                100000,
                75000);
    }

    /**
     * The session id is the captcha id, so requests that share a session share one challenge, one
     * success mark and one attempt count.
     */
    private String getCaptchaId(HttpRequest request) {
        return request.getRequestInfo().sessionId;
    }

    public boolean isRecentlySolved(HttpRequest request) {
        return successStore.wasSolved(getCaptchaId(request));
    }

    /**
     * Needs exactly one "captcha" value; a missing or repeated parameter returns false without
     * touching either store, so it is neither counted as an attempt nor marked solved.
     */
    public boolean hasValidCaptchaResponse(HttpRequest request) {
        Map<String, String[]> requestMap = request.getParameterMap();
        String[] captchaResponseP = requestMap.get(CAPTCHA_PARAMETER);
        if (captchaResponseP != null && captchaResponseP.length == 1)   {
            return validateResponse(request);
        }
        return false;
    }

    public boolean isAttemptAllowed(HttpRequest request) {
        return attemptLimiter.isAllowed(getCaptchaId(request));
    }

    public String getParameterName() {
        return CAPTCHA_PARAMETER;
    }

    /**
     * Returns 1 when "tryNumber" is absent or given more than once; a single non-numeric value
     * makes Integer.valueOf throw NumberFormatException to the caller.
     */
    public int getTryNumber(HttpRequest request)    {
        Map<String, String[]> requestMap = request.getParameterMap();
        String[] tryNumberP = requestMap.get(TRY_NUMBER_PARAMETER);
        if (tryNumberP != null && tryNumberP.length == 1)   {
            return Integer.valueOf(tryNumberP[0]);
        }
        return 1;
    }

    /**
     * Asks the captcha service for a challenge under the session id, writes it as JPEG bytes and
     * returns the string that Codec.encode makes from them; a write failure surfaces as
     * IOException.
     */
    public String getCaptchaImage(HttpRequest req) throws IOException {
        final BufferedImage captchaImage = captchaService.getImageChallengeForID(getCaptchaId(req));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(captchaImage, "jpg", baos);
        byte[] captchaB = baos.toByteArray();
        return org.velriren.ee.commons.Codec.encode(captchaB);
    }

    /**
     * A correct answer marks the session solved and a wrong one adds a timestamped attempt. Any
     * exception from validation is logged and returns false without recording an attempt.
     */
    private boolean validateResponse(HttpRequest request) {
        try {
            boolean isResponseCorrect = captchaService.validateResponseForID(getCaptchaId(request), request.getParameterMap().get(CAPTCHA_PARAMETER)[0]);
            if (isResponseCorrect) {
                successStore.markSolved(getCaptchaId(request));
            } else {
                attemptLimiter.recordAttempt(getCaptchaId(request));
            }
            return isResponseCorrect;
        } catch (Exception ex) {
            LOG.info("Error validating captcha", ex);
        }
        return false;
    }

    /**
     * Registers the only factory this engine draws challenges from: random words rendered with the
     * font, background and text-paster generators below.
     */
    public class CaptchaImageEngine extends ListImageCaptchaEngine {

        @Override
        protected void buildInitialFactories() {

            // The overrides log only that a word was generated, never the word itself.
            RandomWordGenerator wgen = new RandomWordGenerator("ABCDEFGHIJKLMNOPQRSTUVWXYZ123456789") {
                @Override
                public String getWord(Integer length) {
                    String word = super.getWord(length);
                    LOG.info("Captcha word generated");
                    return word;
                }

                @Override
                public String getWord(Integer length, Locale locale) {
                    String word = super.getWord(length, locale);
                    LOG.info("Captcha word generated");
                    return word;
                }

            };

            RandomRangeColorGenerator cgen = new RandomRangeColorGenerator(new int[] { 0, 255 }, new int[] { 20, 100 },
                    new int[] { 20, 100 });

            RandomTextPaster textPaster = new RandomTextPaster(new Integer(4), new Integer(5), cgen, Boolean.TRUE);
            UniColorBackgroundGenerator backgroundGenerator = new UniColorBackgroundGenerator(new Integer(240), new Integer(50),
                    new Color(252, 252, 253));

            Font[] fontsArray = { new Font("Helvetica", Font.BOLD, 10), new Font("Arial", Font.PLAIN, 14),
                    new Font("Verdana", Font.PLAIN, 17) };
            RandomFontGenerator fontGenerator = new RandomFontGenerator(new Integer(18), // minFontSize
                    new Integer(30), // maxFontSize
                    fontsArray);

            ComposedWordToImage wordToImage = new ComposedWordToImage(fontGenerator, backgroundGenerator, textPaster);
            this.addFactory(new GimpyFactory(wgen, wordToImage));
        }
    }

    /**
     * Counts wrong captcha answers per session within a sliding window of CAPTCHA_TIMEOUT_MS, and
     * refuses a session once it holds 10 attempts in that window. Each public or package method
     * locks the attempts map.
     */
    public static class AttemptLimiter    {
        private final Map<String, List<Long>> attempts = new HashMap<String, List<Long>>();

        /**
         * Runs only under the lock on attempts. It drops each timestamp whose distance from now is
         * at least the timeout, then deletes sessions left with no attempts. Removing inside the
         * for-each works because each list is a CopyOnWriteArrayList, whose iterator walks a
         * snapshot. For example, with a 60000 ms timeout an attempt stored at 1000 is removed by a
         * check at 61000 but kept at 60999. Math.abs makes timestamps later than now expire by the
         * same distance.
         */
        private void removeExpired(long now) {

            if (!attempts.isEmpty()) {
                for (Iterator<Map.Entry<String, List<Long>>> it = attempts.entrySet().iterator(); it.hasNext();) {
                    Map.Entry<String, List<Long>> entry = it.next();
                    for (Long recordedTime : entry.getValue()) {
                        if (Math.abs(now - recordedTime.longValue()) >= CAPTCHA_TIMEOUT_MS) {
                            entry.getValue().remove(recordedTime);
                        }
                    }
                    if (entry.getValue().isEmpty()) {
                        it.remove();
                    }
                }
            }
        }

        public boolean isAllowed(String sessionId)    {
            return isAllowedAt(sessionId, System.currentTimeMillis());
        }

        /**
         * Purging first keeps stale attempts from counting. An unknown session is allowed. After a
         * tenth recent failure the list size is 10, so the session is refused until its oldest
         * attempt expires.
         */
        boolean isAllowedAt(String sessionId, long now)    {
            synchronized (attempts) {
                removeExpired(now);
                List<Long> attemptList = attempts.get(sessionId);
                return attemptList == null || attemptList.size() < 10;
            }
        }

        public void recordAttempt(String sessionId)    {
            recordAttemptAt(sessionId, System.currentTimeMillis());
        }

        /**
         * Creates the session's list on its first failure. It does not purge; expired entries go
         * at the next isAllowedAt.
         */
        void recordAttemptAt(String sessionId, long now)    {
            synchronized (attempts) {
                List<Long> attemptList = attempts.get(sessionId);
                if (attemptList == null)    {
                    attemptList = new CopyOnWriteArrayList<Long>();
                    attempts.put(sessionId, attemptList);
                }
                attemptList.add(now);
            }
        }
    }

    /**
     * Remembers when each session last solved a captcha. A session counts as solved until
     * CAPTCHA_TIMEOUT_MS has passed since that time.
     */
    public static class SuccessTimeStore {
        private final Map<String, Long> solvedTimes = new HashMap<String, Long>();

        /**
         * Runs under the lock on solvedTimes. Because it uses the absolute difference, an entry
         * also expires when its time lies at least the timeout ahead of now.
         */
        private void removeExpired(long now) {

            if (!solvedTimes.isEmpty()) {
                for (Iterator<Map.Entry<String, Long>> it = solvedTimes.entrySet().iterator(); it.hasNext();) {
                    Map.Entry<String, Long> entry = it.next();
                    long duration = Math.abs(now - entry.getValue());
                    if (duration >= CAPTCHA_TIMEOUT_MS) {
                        it.remove();
                    }
                }
            }
        }

        public boolean wasSolved(String sessionId)    {
            return wasSolvedAt(sessionId, System.currentTimeMillis());
        }

        boolean wasSolvedAt(String sessionId, long now)    {
            synchronized (solvedTimes) {
                removeExpired(now);
                return solvedTimes.containsKey(sessionId);
            }
        }

        public void markSolved(String sessionId)    {
            markSolvedAt(sessionId, System.currentTimeMillis());
        }

        /**
         * Overwrites any earlier time, so solving again restarts the window.
         */
        void markSolvedAt(String sessionId, long now)    {
            synchronized (solvedTimes) {
                solvedTimes.put(sessionId, now);
            }
        }

        int size()  {
            return solvedTimes.size();
        }

    }

}
