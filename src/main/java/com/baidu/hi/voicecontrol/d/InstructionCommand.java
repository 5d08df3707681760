/*
 * Carries an option and its content, which CommandFactory.createCommand copies from JSON; only the
 * option can be read back, and both appear in toString.
 */
package com.baidu.hi.voicecontrol.d;

public class InstructionCommand extends BaseCommand {
    /**
     * Filled from the "_option" key, not from "option".
     */
    private String optionContent;
    private String option;
    
    public void setOptionContent(String optionContent) {
        this.optionContent = optionContent;
    }
    
    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }
    
    @Override
    public String toString() {
        return "InstructionCommand [optionContent=" + optionContent + ", option=" + option + "]";
    }
}
