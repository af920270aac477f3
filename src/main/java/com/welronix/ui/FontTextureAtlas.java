/*
 * Maps each character of a font to its rectangle in the font's texture image and stores pixel
 * bounds and normalized texture coordinates. One atlas per font name and size is kept in the
 * shared cache.
 */
package com.welronix.ui;

import com.welronix.system.ConcreteFont;

import java.util.Enumeration;
import java.util.Hashtable;

public class FontTextureAtlas extends TextureAtlas {
	private Hashtable<Character, FontSubtextureInfo> textures;
	
	protected FontTextureAtlas(ConcreteFont font) {
		// The font image must be a TextureImage, or this cast throws.
		texture = ((TextureImage) font.getImage()).getTexture();
		

		
		float textureWidth = texture.getWidth();
		float textureHeight = texture.getHeight();
		
		int charCount = font.getCharacterCount();
		textures = new Hashtable<Character, FontSubtextureInfo>(charCount);
		
		Enumeration<Character> charEnum = font.getFontCharacters();
		while (charEnum.hasMoreElements()) {
			char achar = charEnum.nextElement().charValue();
			FontSubtextureInfo ret = new FontSubtextureInfo();
			ConcreteFont.CharacterInfo characterInfo = font.getCharacterInfo(achar);
			ret.character = achar;
			ret.x = characterInfo.x;
			ret.y = characterInfo.y;
			ret.width = characterInfo.width;
			ret.height = characterInfo.height;

			// Divides pixel bounds by the texture size: x 32 and width 16 in a 256-wide texture
			// give texMinX 0.125 and texMaxX 0.1875.
			ret.texMinX =(ret.x) / textureWidth;
			ret.texMaxX = (ret.x + ret.width) / textureWidth;
			ret.texMaxY = (ret.y + ret.height) /
			textureHeight;
			ret.texMinY = (ret.y) / textureHeight;
		
			textures.put(Character.valueOf(achar), ret);
		}
	}
	
	public static FontTextureAtlas getAtlasForFont(ConcreteFont font) {
		// Fonts with equal name and size get the same atlas instance.
		String key = "font:" + font.getName() + "_" + font.getSize();
		FontTextureAtlas ret = (FontTextureAtlas) cache.get(key);
		
		if (ret == null) {
			
			ret = new FontTextureAtlas(font);
			cache.put(key, ret);
		}
		return ret;
	}

	public FontSubtextureInfo getInfoForCharacter(char c) {
		// Returns null for a character the font does not contain.
		return textures.get(Character.valueOf(c));
	}
	
	static public class FontSubtextureInfo extends TextureAtlas.SubtextureInfo {

		public char character; 
		
	}
	
}
