/*
 * Edits the filter for the main program list: confirming stores the text in
 * FolderMIDlet.filterText and rebuilds the list, and both commands then return to that list.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class FilterBox extends TextBox implements CommandListener {
	private static Command selectCommand = List.SELECT_COMMAND;
	private static Command backCommand = new Command("Назад", Command.BACK, 1);

    public FilterBox() {
        super("Фильтр", FolderMIDlet.filterText, 50, TextField.ANY);
        this.addCommand(selectCommand);
        this.addCommand(backCommand);
        this.setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
    	// Commands are told apart by priority (SELECT_COMMAND 0, Back 1); case 0 has no break, so
    	// it falls through to show the list.
    	switch(command.getPriority()) {
        	case 0:     //выбрано
        			FolderMIDlet.filterText = this.getString();
        			FolderMIDlet.refreshList();
        	case 1:		//назад            
        		FolderMIDlet.display.setCurrent(FolderMIDlet.mainList);
				break;
            
    	}
    }

    
}
