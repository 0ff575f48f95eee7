/*
 * Shows a title and a body text from strings given through the two setters. The strings are copied
 * into the views only when the view is created, so setTitle and setContent must run before the
 * fragment is shown; later calls change nothing on screen until the view is built again.
 */
package com.solrelio.wlhostappmultilaser;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TextContentFragment extends Fragment
{
    private String m_title = "";
    private String m_content = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) 
    {
        View view = inflater.inflate(R.layout.fragment_text_content, container, false);
        TextView tvTextTitle = (TextView)view.findViewById(R.id.tvTextContentTitle);
        // Each view is filled only if the layout has it, so a missing id leaves that text unset
        // instead of throwing.
        if (tvTextTitle!=null)
        	tvTextTitle.setText(m_title);
        
        TextView tvContent = (TextView)view.findViewById(R.id.tvContent);
        if (tvContent!=null)
        	tvContent.setText(m_content);
        
        return view;
    }
    
    public void setContent(String content)
    {
    	m_content = content;
    }
    
    public void setTitle(String title)
    {
    	m_title = title;
    }
}
