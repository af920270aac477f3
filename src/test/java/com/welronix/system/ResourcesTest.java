/*
 * Starts a bare engine activity at an 800x480 landscape screen and reads the game's raw data
 * through the engine's own readers. It checks the layout size and the keys listed as fatal, the
 * button and label styles, sprite images, the bubble texture atlas, sounds, and every listed
 * string in English and Spanish. Each string must also be drawable, character by character, in
 * every checked font. Images load through a Bitmap-backed factory, so no GL context is needed.
 * Every assertion carries the name being checked, so a failure points straight at the missing
 * resource or key.
 */
package com.welronix.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.welronix.bubblepopper_mcg.game.Bubble;
import com.welronix.bubblepopper_mcg.util.Sound;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.TextureAtlas;
import com.welronix.util.Point;
import com.welronix.util.Size;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Loads the shipped data files (src/main/res/raw) through the engine's readers and resolves every
 * layout key and resource name the code asks for.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ResourcesTest {
	/** The game's Activity as the engine sees it: its Context and the app's resource package. */
	public static class App extends ConcreteApplication {
		/**
		 * Overridden so the engine resolves resources under the game's package even though the
		 * activity run here is App.
		 */
		@Override
		public String getPackage() {
			return "com.welronix.bubblepopper_mcg";
		}
	}

	/** Layout keys that are fatal when missing: "dictionary: type keys", type P point, I insets, M image, F font family, N number > 0, D dictionary. */
	private static final String[] FATAL = {
		"app.GameSplashScene: N gameSplashSpeed",
		"app.game.Scene: P boardPosition boardPositionHard pauseButtonPosition",
		"app.game.Board: N columns rows hardcolumns hardrows democolumns demorows harddemocolumns harddemorows",
		"app.game.HUD: P levelPosition scorePosition bubblesPosition hourglassPosition timeStart timeEnd",
		"app.game.NeedlePowerup: D",
		"app.game.MiniGame: P upperLeftPausePos underComboPausePos",
		"app.game.Catch: P shinePos scorePos timePos buttonUpPos buttonDownPos",
		"app.game.Catch: N noBubbleWidth catcherY verticalTimeMult",
		"app.game.Shoot: P shinePos scorePos timePos",
		"app.game.Shoot: N gunY gunBackgroundY horizontalTimeMult",
		"app.game.Match: P shinePos scorePos timePos",
		"app.game.Match: N raysHeight horizontalTimeMult",
		"app.game.Match: F fontWhite fontRed",
		"ui.MainScene: P leaderboardPos infoPos backPos soundPosNoMCG facebookPos twitterPos concretePos playPos resumePos newGamePos buyNowPos moreGamesPos",
		"ui.MenuContainer.TopOnlyContainer: I insets",
		"ui.MenuContainer.InfoContainer: I insets",
		"ui.MenuContainer.InfoContainer: P leftTabPos middleTabPos rightTabPos",
		"ui.MenuContainer.LeaderboardContainer: I insets",
		"ui.MenuContainer.LeaderboardContainer: P 4TabLeftPos 4TabLeftMidPos 4TabRightMidPos 4TabRightPos leftRollPos rightRollPos",
		"ui.PopupMessage.background: M imageRect",
		"ui.PopupMessage.background: I insets",
		"ui.PopupMessage.label: F font",
		"ui.PopupMessage.arrow: I insets",
		"ui.PopupMessage.arrow: M arrowImage",
		"ui.PopupMessage.arrow: P shadowOffset",
		"ui.TextField.states.normal: F font",
		"ui.TextField.states.normal.background: I insets",
		"DialogView: I contentInsets screenEdgeInsets",
		"DialogView: M backgroundImage",
		"PromptView: N buttonSpacing",
		"InputView: N labelFieldHorizontalPadding",
	};

	/**
	 * Names that follow "ui.Button."; each is merged with the base ui.Button style before its
	 * background is checked, so a style may inherit its background from the base.
	 */
	private static final String BUTTON_STYLES = "MainLeaderboard MainInfo MainSoundOn MainSoundOff MainExit MainBack "
			+ "MainBuyNow MainFacebook MainTwitter MainConcrete MainMoreGames MainPlay ResumeGame NewGame DemoNo "
			+ "DemoBuy Pause Play MainMenu PauseMinigame SetupSAM SetupClassic SetupTimed SetupEasy SetupMedium "
			+ "SetupHard ResetButton LeftMenu MiddleMenu RightMenu 4TabLeft 4TabLeftMid 4TabRightMid 4TabRight "
			+ "RolldownLeftTop RolldownMid RolldownBottom RolldownRightTop";

	/**
	 * Full dictionary paths, each merged with ui.Label, which must give a font under the key font.
	 */
	private static final String LABEL_STYLES = "ui.HUDLabel ui.FlashLabel ui.ComboLabel ui.DemoScreen.label "
			+ "ui.HelpSubHeaderLabel ui.ChineseNameSubHeader ui.HeaderLabel ui.TextField ui.Label.Title";

	/** Sprite images; each name + ".ctx", then the generated frame names. */
	private static final String IMAGES = "abp_title bottom_overlay bubwater catch_button_down catch_button_up "
			+ "catch_scoreboard catch_scoreboardshine darkscreen demoscreen_back foam_divider hud_bottom "
			+ "hud_bottom_demo hud_hourglass hud_left_classic hud_left_sam hud_left_timed hud_right hud_top "
			+ "info_bottom_overlay info_title info_top_overlay left_overlay levelcomplete levelstart_bubble logo "
			+ "match_node_miss match_scoreboard match_scoreboardshine minigame_catchingtool minigame_light_off "
			+ "minigame_light_on mode_selector mode_title mode_titlebar play_powerup_glow play_star "
			+ "play_star_bright play_text_clear play_text_clear_bright right_overlay scores_bottom_overlay "
			+ "scores_title scores_top_overlay shoot_ball shoot_gunbarrel shoot_gunbarrel_overheat shoot_gunbase "
			+ "shoot_gunbasecover_left shoot_gunbasecover_right shoot_gunbasegear shoot_overheatbar shoot_rail "
			+ "shoot_scoreboard shoot_scoreboardshine shoot_steam1 shoot_steam2 shoot_steam3 text_bonustime "
			+ "text_catch text_match text_minigameover text_outofmoves text_outoftime text_pause text_pop "
			+ "text_shoot text_time timebar_fill timebar_fill_timeup";

	/** Atlas sub-images without their ".png"; the ones with a "_small" variant are listed apart. */
	private static final String ATLAS = "basic_bubble basic_bubble_large basic_bubble_small levelend_bubble "
			+ "powerup_directional_bit";
	/**
	 * Each name here is checked twice in the atlas, as name.png and as name_small.png.
	 */
	private static final String ATLAS_WITH_SMALL = "bubble_blue bubble_green bubble_orange bubble_pink "
			+ "bubble_purple bubble_yellow powerup_bomb powerup_bubblegum powerup_bubble_blow_main "
			+ "powerup_colorswap powerup_directional_hori powerup_directional_vert powerup_needles_main "
			+ "powerup_needle_up_left powerup_needle_up_right powerup_needle_down_right powerup_needle_down_left";

	/**
	 * Sound file names without the .ogg that words appends to each.
	 */
	private static final String SOUNDS = "mainz pop1z pop2z pop3z pop4z pop5z lvl_endz lvl_beginz "
			+ "levelcompleteandclear points_countz powerup_appear failz directionalz needlesz bubblegumz swapz "
			+ "hit_highz miss time_upz bubblegunz";

	/**
	 * Font families loaded by name; every listed string must use only characters that each of
	 * these fonts holds.
	 */
	private static final String FONTS = "minigame_white minigame_red match_white match_red demo_text_font "
			+ "happy_big_font sad_big_font hud_title_font chinese_all_font";

	/**
	 * String keys, each looked up in both en and es and required to be non-empty.
	 */
	private static final String STRINGS = "ABOUT_STR ACTION_STR ALL_TIME_STR APPLICATION_TITLE_STR "
			+ "BONUS_TIME_NE_STR BUBBLES_TUT_STR BUY_NOW_STR CATCH_NE_STR CLASSIC_STR CONFIRM_OVERWRITE_GAME_STR "
			+ "CONFIRM_RESET_STATS_STR CONTACTING_SERVER_STR CREATED_BY_STR CREDITS_STR DAILY_STR DEMO_STR EASY_STR "
			+ "ERROR_CODE_STR ERROR_SUBMITTING_STR FINAL_SCORE_STR FLASHKIT_STR HARD_STR HELP_STR INCOMPETECH_STR "
			+ "LAST_GAME_STR LEFT_NE_STR LEVEL_NE_STR LOADING_STR MATCH_NE_STR MAYBE_LATER_NE_STR MCG_STR MEDIUM_STR "
			+ "MINI_GAME_OVER_NE_STR NAME_TAKEN_TRY_AGAIN_STR NO_ADS_NE_STR NO_SCORES_STR OUT_MOVES_NE_STR "
			+ "OUT_TIME_NE_STR PARSE_ERROR_STR PERSONAL_STR POP_NE_STR POST_TO_LEADERBOARDS_STR PROMPT_USER_NAME_STR "
			+ "REFRESHING_SCORES_STR REFRESH_FAILED_STR RESET_STR SCORES_NE_STR SHOOT_NE_STR STATS_STR STAT_BOMB_STR "
			+ "STAT_BUBBLEGUM_STR STAT_BUBBLES_POPPED_STR STAT_GAMES_PLAYED_STR STAT_GAME_GAMEOVER_STR "
			+ "STAT_HORIZONTAL_STR STAT_LEVELS_COMPLETE_STR STAT_MAIN_SCREEN_BUBBLES_STR STAT_MOST_COMBO_STR "
			+ "STAT_NEEDLES_STR STAT_SPECIALS_COLLECTED_STR STAT_SPECIALS_USED_STR STAT_TIME_DAYS_STR "
			+ "STAT_TIME_HOURS_STR STAT_TIME_MIN_STR STAT_TIME_SEC_STR STAT_TIME_STR STAT_TOTAL_POINTS_STR "
			+ "STAT_VERTICAL_STR SUBMITTING_SCORE_STR TIMED_STR TIMEOUT_STR TIMER_TUT_STR TIME_UP_NE_STR TOO_OLD_STR "
			+ "TUTS_WERE_RESET_STR URL_STR VERSION_STR WEEKLY_STR "
			// Strings.getInstructionsString (HelpMenu)
			+ "HELP_START_STR MODES_STR CLASSIC_TEXT_STR TIMED_TEXT_STR SAM_STR SAM_TEXT_STR SPECIALS_STR "
			+ "BUBBLE_GUM_STR BUBBLE_GUM_TEXT_STR BUBBLE_SWAP_STR BUBBLE_SWAP_TEXT_STR HORIZ_STR HORIZ_TEXT_STR "
			+ "VERT_STR VERT_TEXT_STR BOMB_STR BOMB_TEXT_STR NEEDLES_STR NEEDLES_TEXT_STR";

	@Test
	public void everyNameTheCodeAsksForResolves() throws Exception {
		// setup() takes the activity through create, start and resume, so its Context is ready
		// before the engine statics are initialised.
		App app = Robolectric.buildActivity(App.class).setup().get();
		// Installed ahead of every image lookup below, so each image is read as a Bitmap, with a
		// non-null check on its file, rather than as a GL texture.
		Image.setImageFactory(new BitmapImageFactory());
		app.initAllStatics();
		// Robolectric's MediaPlayer needs media info for each data source before it can prepare;
		// every sound gets a 200 ms duration and no preparation delay, so loading by name
		// succeeds.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(200, 0));

		// The layout nearest an 800x480 screen must be exactly that size, the range the P points
		// below are checked against.
		Size size = Layout.getDefaultLayout().nearestLayoutForScreenSize(new Size.Int(800, 480));
		assertEquals(800, size.getWidth());
		assertEquals(480, size.getHeight());

		LayoutDictionary properties = Layout.getDefaultProperties();
		for (String entry : FATAL) {
			// An entry such as "app.game.Catch: N noBubbleWidth catcherY" splits into the path
			// before the colon and the words after the colon and its space: words[0] is the type
			// letter N and the rest are keys.
			String path = entry.substring(0, entry.indexOf(':'));
			String[] words = entry.substring(entry.indexOf(':') + 2).split(" ");
			LayoutDictionary dictionary = properties.getChildDictionary(path, false);
			assertNotNull(path, dictionary);
			// Starts at 1 because words[0] is the type letter; a D entry has no keys, so for it
			// only the dictionary's presence is checked.
			for (int i = 1; i < words.length; i++) {
				String key = path + "." + words[i];
				switch (words[0]) {
				case "P":
					Point point = dictionary.getPoint(words[i]);
					assertNotNull(key, point);
					// Points must lie on the 800x480 screen: 0 <= x < 800 and 0 <= y < 480.
					assertTrue(key, point.getX() >= 0 && point.getX() < 800 && point.getY() >= 0 && point.getY() < 480);
					break;
				case "I":
					assertNotNull(key, dictionary.getInsets(words[i]));
					break;
				case "M":
					assertNotNull(key, dictionary.getImage(words[i]));
					break;
				case "F":
					// An F key holds a family name, and that family must load as a font.
					assertNotNull(key, ConcreteFont.getFont(dictionary.getString(words[i])));
					break;
				// Every letter but P, I, M and F lands here, which in the list is only N, since D
				// entries carry no keys.
				default:
					assertTrue(key, dictionary.getFloat(words[i]) > 0);
				}
			}
		}
		// getMergedChildDictionary combines each style with the base ui.Button, so a background
		// inherited from the base counts.
		for (String style : BUTTON_STYLES.split(" ")) {
			assertButtonHasBackground(Layout.getDefaultLayout().getMergedChildDictionary("ui.Button." + style, "ui.Button"));
		}
		// The prompt's two buttons are checked as stored, with no merge against ui.Button.
		assertButtonHasBackground(properties.getChildDictionary("PromptView.okButton", false));
		assertButtonHasBackground(properties.getChildDictionary("PromptView.cancelButton", false));
		for (String style : LABEL_STYLES.split(" ")) {
			assertNotNull(style, Layout.getDefaultLayout().getMergedChildDictionary(style, "ui.Label").getFont("font"));
		}

		// The full list is: the listed names with .ctx, bomb_1 to bomb_9, bpsplash0 to bpsplash22
		// in steps of two (12 frames), match_blower, match_blower_back and match_bubble 1 to 5,
		// and the four popup arrows as .png.
		Vector<String> images = words(IMAGES, ".ctx");
		for (int i = 1; i <= 9; i++) images.add("bomb_" + i + ".ctx");
		for (int i = 0; i <= 22; i += 2) images.add("bpsplash" + i + ".ctx");
		for (int i = 1; i <= 5; i++) {
			images.add("match_blower" + i + ".ctx");
			images.add("match_blower_back" + i + ".ctx");
			images.add("match_bubble" + i + ".ctx");
		}
		images.addAll(words("popup_arrow_up popup_arrow_down popup_arrow_left popup_arrow_right", ".png"));
		for (String name : images) {
			Image image = Image.getImage(name);
			// Both sides must be larger than 1, so a 1x1 or empty bitmap fails as well as a
			// missing one.
			assertTrue(name, image.getWidth() > 1 && image.getHeight() > 1);
		}

		// Every name built below must have sprite info in bubbles_atlas.atlas.
		TextureAtlas atlas = TextureAtlas.getAtlasNamed("bubbles_atlas.atlas");
		Vector<String> atlasNames = words(ATLAS, ".png");
		atlasNames.addAll(words(ATLAS_WITH_SMALL, ".png"));
		atlasNames.addAll(words(ATLAS_WITH_SMALL, "_small.png"));
		// The pop animation frames come from Bubble's own lists, so the check covers whichever
		// frames the game uses.
		atlasNames.addAll(Bubble.POP_FRAMES);
		atlasNames.addAll(Bubble.POP_FRAMES_SMALL);
		for (String name : atlasNames) {
			assertNotNull(name, atlas.getInfoForSprite(name));
		}

		for (String name : words(SOUNDS, ".ogg")) {
			assertNotNull(name, Sound.getSoundNamed(name));
		}

		Vector<ConcreteFont> fonts = new Vector<ConcreteFont>();
		for (String family : FONTS.split(" ")) {
			fonts.add(ConcreteFont.getFont(family));
		}
		// The default label font, merged from ui.Label with no style of its own, is checked
		// alongside the named families.
		fonts.add(Layout.getDefaultLayout().getMergedChildDictionary(null, "ui.Label").getFont("font"));
		// One fetcher serves every key; the static setLanguage switches which language it answers
		// in on each pass.
		StringFetcher strings = StringFetcher.getStringFetcher("fam");
		for (String language : new String[] { "en", "es" }) {
			StringFetcher.setLanguage(language);
			for (String key : STRINGS.split(" ")) {
				String text = strings.getString(key);
				assertTrue(language + " " + key, text != null && text.length() > 0);
				for (ConcreteFont font : fonts) {
					// getFontCharacters gives an Enumeration, listed once for each string and
					// font; a newline needs no glyph, so it is exempt.
					List<Character> characters = Collections.list(font.getFontCharacters());
					for (char c : text.toCharArray()) {
						assertTrue(font + " lacks " + c, c == '\n' || characters.contains(c));
					}
				}
			}
		}
	}

	/**
	 * A button style passes only when its normal state names a background image that loads.
	 */
	private static void assertButtonHasBackground(LayoutDictionary style) {
		assertNotNull(style.getDictionary("states").getDictionary("normal").getImage("background"));
	}

	/**
	 * Appends the suffix to each space-separated name: "mainz pop1z" with ".ogg" gives mainz.ogg
	 * and pop1z.ogg.
	 */
	private static Vector<String> words(String names, String suffix) {
		Vector<String> result = new Vector<String>();
		for (String name : names.split(" ")) {
			result.add(name + suffix);
		}
		return result;
	}

	/** Loads images the way the engine's textures load theirs (ResourceLoader.loadBitmap), without GL. */
	private static class BitmapImageFactory implements Image.ImageFactory {
		/**
		 * Loads the file through ResourceLoader.loadBitmap and fails at once with the file name if
		 * no bitmap comes back; the metadata is not read.
		 */
		public Image createImage(final String fileName, LayoutDictionary metadata) {
			final Bitmap bitmap = ResourceLoader.getInstance().loadBitmap(fileName);
			assertNotNull(fileName, bitmap);
			return new Image() {
				// Sizes come straight from the loaded Bitmap, which the image-size check above
				// relies on.
				public int getWidth() {
					return bitmap.getWidth();
				}

				public int getHeight() {
					return bitmap.getHeight();
				}

				public Object getNativeObject() {
					return bitmap;
				}

				public Image getSubimage(int x, int y, int w, int h) {
					return null;
				}
			};
		}

		public Image createImage(Object rawData) {
			return null;
		}
	}
}
