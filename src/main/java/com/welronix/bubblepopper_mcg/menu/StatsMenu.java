/*
 * Builds a menu from the overall statistics, one row per entry. An entry with two or more strings
 * becomes a name on the left and a value aligned to the right. A single-string entry becomes a
 * centered header. A spacer and a reset button follow the rows. Confirming the reset clears the
 * statistics and swaps in a freshly built menu, so the rows show the cleared values.
 */
package com.welronix.bubblepopper_mcg.menu;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.Strings;
import com.welronix.bubblepopper_mcg.dialog.PromptView;
import com.welronix.bubblepopper_mcg.game.statistics.Statistics;
import com.welronix.system.ConcreteFont;
import com.welronix.ui.View;
import com.welronix.ui.control.Button;
import com.welronix.ui.control.Menu;
import com.welronix.ui.control.MenuView;
import com.welronix.ui.node.Label;
import com.welronix.util.Rect;

import java.util.Vector;

public class StatsMenu extends Menu{
	public StatsMenu(MenuView parent){
		super(parent,"", false);
		Vector<String[]> text = Statistics.getStatsForOverall();
		View last = null;
		for (int i = 0; i < text.size(); i++){
			last = createRow(text.elementAt(i));
			this.addMenuItem(last);
		}
		if (last != null){
			View spacer = new View();
			// The spacer is a third of the last row's height, and it is added only when at least
			// one entry produced a row.
			spacer.setSize(5,last.getHeight()/3);
			this.addMenuItem(spacer);
		}
		this.addButton(Strings.getString("RESET_STR"), ("ui.Button.ResetButton"));
	}
	
	private View createRow(String[] data){
		View result = new View(new Rect.Int(0,0,this.getWidth(),0));
		if (data.length > 1){
			Label name = new Label(data[0]);
			name.sizeToFit();
			Label value = new Label(data[1]);
			value.sizeToFit();
			// Example: a row width of 300 and a value width of 60 put the value at x 240 and set
			// the name's width to 240.
			value.setPosition(result.getWidth()-value.getWidth(), 0);
			name.setWidth(result.getWidth()-value.getWidth());
			result.addChild(name);
			result.addChild(value);
			result.setHeight(name.getHeight());
		} else {
			Label tag = new Label(data[0],"ui.HeaderLabel");
			if(ABPApp.getABPApp().language.equals("chinese"))
			{
				ConcreteFont font = ConcreteFont.getFont("chinese_all_font");
				tag.setFont(font);
			}
			tag.sizeToFit();
			tag.setPosition((result.getWidth()/2)-(tag.getWidth()/2), 0);
			result.addChild(tag);
			result.setHeight(tag.getHeight());
		}
		return result;
	}
	
	@Override
	protected void clickedMenuButton(int tag, Button b){
		if (PromptView.prompt(Strings.getString("CONFIRM_RESET_STATS_STR"), PromptView.STYLE_OK_CANCEL) == PromptView.OK_BUTTON){
			Statistics.resetStats();
			parent.replaceMenu(new StatsMenu(parent),false);
		}
	}

}
