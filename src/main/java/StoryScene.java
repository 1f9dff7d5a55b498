/*
 * Plays a seven-page story sequence in which pages 0, 2, 4 and 6 show a full image with a two-line
 * caption under it, and pages 1, 3 and 5 step through dialogue one line per key press. update
 * counts ticks until textRevealing clears, and only then does handleKey accept the next key. Each
 * accepted key shows the next dialogue line or moves to the next page. On each page change the new
 * page's image or button sprite is loaded first and the previous page's is then dropped.
 * sceneFinished becomes true once a key press on page 6 is followed by one more update.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StoryScene
{
    private Image sceneImageOne, sceneImageTwo, sceneImageThree;
    public Image sceneImageFour, buttonImage;
    /**
     * On dialogue pages this counts the reveal delay; once the reveal ends it drives the prompt
     * blink. It is reset to 0 on every accepted key.
     */
    private int blinkTimer = 0;
    /**
     * On caption pages this counts hold ticks up to holdTicks; on dialogue pages it indexes the
     * shown line. It returns to 0 on every page change.
     */
    private int lineIndex = 0;
    /**
     * Runs from 0 to 6; even pages show an image and caption, odd pages show dialogue.
     */
    private int page = 0;
    private int holdTicks = 5;
    /**
     * While true, handleKey ignores keys and paint draws no prompt or button.
     */
    private boolean textRevealing = true;
    boolean sceneFinished;
    Sprite buttonSprite;
    /**
     * Wrapped form of the dialogue line currently on screen, replaced only by handleKey.
     */
    String[] currentLines;

    /**
     * Indexed by page; entries for even pages are empty because those pages draw captions instead.
     */
    private String[][] dialogues =
    {
        {},
        {
            "(师徒走到一棵苹果树下休息)",
            "唐僧：悟空，我饿了，香蕉找来",
            "悟空：插，要啥自行车，旁边有苹果塞",
            "唐僧：哪那多废话，给你1分钟",
            "悟空：还让不让猴活咯！",
            "唐僧：嘻嘻（淫笑）",
            "(悟空去找香蕉，唐僧很无聊)",
            "唐僧：玉帝扔个美女来~~",
            "（女妖出现）",
            "唐僧：恩？这么讲义气！",
            "女妖：帅哥，要不要去我家坐坐？",
            "唐僧：这...出家人，不太方便吧",
            "女妖：有上好的女儿红,还有...",
            "唐僧：带路！！！"
        },
        {},
        {
            "(唐僧被捆在厨房的木桩上)",
            "唐僧：SM，我喜欢!",
            "女妖：正在烧水，别急，马上你就下锅了",
            "唐僧：SM！?救命~~！",
            "女妖：看给你高兴地，嘻嘻",
            "(胖妖出现)",
            "唐僧：恩？女侠救命！",
            "胖妖：叫兽之吻~~(击晕女妖)",
            "唐僧：快快，放我下来，满足你3个愿望塞",
            "胖妖：hoho，终于抓到新鲜地帅哥~",
            "唐僧：啊？煮了我吧"
        },
        {},
        {
            "(唐僧被扔在床上很无助)",
            "唐僧：别过来，我要叫了！",
            "胖妖：你叫吧，我爱听",
            "唐僧：我插，你狠",
            "胖妖：你就从了我吧，我会负责的",
            "唐僧：...",
            "女妖：来，过来",
            "唐僧：你为什么要逼我...",
            "女妖：？",
            "(唐僧使出绝学--only U~~)",
            "唐僧：！@#！￥#%#￥！@#@！#！@#！@#",
            "女妖：(⊙o⊙)…...（女妖晕倒）",
            "唐僧：可惜了前面那个..."
        }
    };

    /**
     * Indexed by page / 2, so page 4 uses the third entry.
     */
    private String[][] captions =
    {
        {
            "一日...唐僧师徒几人走的",
            "是口干舌燥，饥肠辘辘..."
        },
        {
            "唐僧心中窃喜，多日劳累",
            "终于可以松松筋骨了"
        },
        {
            "我的命好苦啊，如果上天",
            "再给我一次重来的机会"
        },
        {
            "没想到我偷懒学的那点东",
            "西还真管用，哈哈哈哈"
        }
    };

    public StoryScene()
    {
        loadPageImages();
    }

    /**
     * Loads the resource the current page needs: the page's image on even pages, the button sprite
     * on odd pages.
     */
    private void loadPageImages()
    {
        switch (page)
        {
        case 0:
            sceneImageOne = GameUtil.loadImage("cg1");
            break;
        case 1:
            buttonImage = GameUtil.loadImage("button");
            buttonSprite = new Sprite("/button.sprite", buttonImage);
            break;
        case 2:
            sceneImageTwo = GameUtil.loadImage("cg2");
            break;
        case 3:
            buttonImage = GameUtil.loadImage("button");
            buttonSprite = new Sprite("/button.sprite", buttonImage);
            break;
        case 4:
            sceneImageThree = GameUtil.loadImage("cg3");
            break;
        case 5:
            buttonImage = GameUtil.loadImage("button");
            buttonSprite = new Sprite("/button.sprite", buttonImage);
            break;
        case 6:
            sceneImageFour = GameUtil.loadImage("cg4");
            break;
        }
    }

    /**
     * Drops whatever the previous page loaded; on reaching page 2, for example, the page 1 button
     * sprite is released. It runs after loadPageImages, and that order keeps the shared button
     * fields from being nulled after a new load.
     */
    private void releasePageImages()
    {
        switch (page)
        {
        case 1:
            sceneImageOne = null;
            break;
        case 2:
            buttonSprite = null;
            buttonImage = null;
            break;
        case 3:
            sceneImageTwo = null;
            break;
        case 4:
            buttonSprite = null;
            buttonImage = null;
            break;
        case 5:
            sceneImageThree = null;
            break;
        case 6:
            buttonSprite = null;
            buttonImage = null;
            break;
        }
    }

    public final void paint(Graphics g)
    {
        // Clears the 176 by 204 area in the current colour so no earlier page shows through.
        g.fillRect(0, 0, 176, 204);
        switch (page)
        {
        case 0: // cg1, caption
            g.drawImage(sceneImageOne, 0, 0, 0);
            for (int i = 0; i < captions[0].length; ++i)
            {
                // For an image of height h, the caption lines go at y = h + 2 and h + 27, centred
                // on x = 88.
                DrawUtil.drawText(g, captions[0][i], 88,
                                  i * 25 + sceneImageOne.getHeight() +
                                  2, 0xFFFFFF, Graphics.TOP + Graphics.HCENTER);
            }
            break;
        case 1: // dialogue
        case 3: // dialogue
        case 5: // dialogue
            for (int i = 0; i < currentLines.length; ++i)
            {
                // Wrapped lines stack downward from y = 94, one font height apart.
                DrawUtil.drawOutlinedText(g, currentLines[i], 10, 94 + i * GameScreen.fontHeight,
                                          0x2CC409, 0x48230A, Graphics.TOP | Graphics.LEFT);
            }
            break;
        case 2: // cg2, caption
            g.drawImage(sceneImageTwo, 0, 0, 0);
            for (int i = 0; i < captions[1].length; ++i)
            {
                DrawUtil.drawText(g, captions[1][i], 88,
                                  i * 25 + sceneImageTwo.getHeight() + 2,
                                  0xFFFFFF, Graphics.TOP + Graphics.HCENTER);
            }
            break;
        case 4: // cg3, caption
            g.drawImage(sceneImageThree, 0, 0, 0);
            for (int i = 0; i < captions[2].length; ++i)
            {
                DrawUtil.drawText(g, captions[2][i], 88,
                                  i * 25 + sceneImageThree.getHeight() + 2,
                                  0xFFFFFF, Graphics.TOP + Graphics.HCENTER);
            }
            break;
        case 6: // cg4, caption
            g.drawImage(sceneImageFour, 0, 0, 0);
            for (int i = 0; i < captions[3].length; ++i)
            {
                DrawUtil.drawText(g, captions[3][i], 88,
                                  i * 25 + sceneImageFour.getHeight() + 2,
                                  0xFFFFFF, Graphics.TOP + Graphics.HCENTER);
            }
            break;
        }
        // Prompts appear only while waiting for a key, and never after the scene has finished.
        if (!textRevealing && !sceneFinished)
        {
            if ((page % 2) == 0)
            {
                // blinkTimer values 1, 2 and 3 draw the prompt and 0 or 4 hide it, so it blinks
                // once every four ticks.
                if ((blinkTimer % 4) != 0)
                {
                    DrawUtil.drawText(g, "按5键继续", 88, 202, 0xFFFFFF,
                                      Graphics.BOTTOM + Graphics.HCENTER);
                }
            }
            else
            {
                // Odd pages show the animated button instead, advancing one frame per paint.
                buttonSprite.draw(g, 88, 194);
                buttonSprite.nextFrame();
            }
        }
    }

    public final void update()
    {
        if (textRevealing)
        {
            switch (page)
            {
            case 0:
            case 2:
            case 4: // static caption
                // Five updates raise lineIndex from 0 to 5, and the sixth ends the reveal.
                if (lineIndex < holdTicks) ++lineIndex;
                else if (lineIndex == holdTicks) textRevealing = false;
                break;
            case 1:
            case 3:
            case 5: // dialogue scene
                // Three updates take blinkTimer from 0 to 2; it then resets so the button starts
                // from 0.
                if (blinkTimer >= 2)
                {
                    textRevealing = false;
                    blinkTimer = 0;
                }
                else ++blinkTimer;
                break;
            case 6: // last caption, finishes the scene after the final key press
                // The key press on page 6 raises lineIndex to 6, so the next update takes the
                // final branch and ends the scene.
                if (lineIndex < holdTicks) ++lineIndex;
                else if (lineIndex == holdTicks) textRevealing = false;
                else
                {
                    sceneFinished = true;
                    lineIndex = 0;
                }
                break;
            }
        }
        else ++blinkTimer;
    }

    public final void handleKey(int keyCode)
    {
        switch (keyCode)
        {
        case -20:
        case Canvas.KEY_NUM5:
            // Keys pressed during a reveal are dropped, not queued.
            if (!textRevealing)
            {
                textRevealing = true;
                // On dialogue pages this moves to the next line; on caption pages it is
                // overwritten by the page change, except on page 6.
                ++lineIndex;
                blinkTimer = 0;
                if (page != 6)
                {
                    // A caption page always leads into dialogue, whose first line is wrapped
                    // before drawing.
                    if ((page % 2) == 0)
                    {
                        ++page;
                        currentLines = GameUtil.wrapText(dialogues[page][0], GameScreen.font, 150);
                        loadPageImages();
                        releasePageImages();
                        lineIndex = 0;
                    }
                    else
                    {
                        // For example, page 1 has 14 lines; when lineIndex reaches 14, the scene
                        // moves to caption page 2.
                        if (((page % 2) != 0) && (lineIndex > dialogues[page].length - 1))
                        {
                            ++page;
                            // Loading comes before releasing, so the new page's image is present
                            // before the button fields are nulled.
                            loadPageImages();
                            releasePageImages();
                            lineIndex = 0;
                        }
                        else if (((page % 2) != 0) &&
                                 (lineIndex <= dialogues[page].length - 1))
                            currentLines =
                                GameUtil.wrapText(dialogues[page][lineIndex], GameScreen.font, 150);
                    }
                }
            }
        }
    }
}
