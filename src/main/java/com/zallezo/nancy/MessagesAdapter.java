/*
 * Renders the shared chat list as three kinds of rows: user messages, bot messages and a listening
 * placeholder. getItemViewType picks the kind from each ChatData, and onCreateViewHolder inflates
 * the matching layout. onBindViewHolder fills in the message text or, for the placeholder, passes
 * its view to the listener so the activity can drive its indicators.
 */
package com.zallezo.nancy;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class MessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	public speechLiteningBubble _listener;
	/**
	 * View type codes returned by getItemViewType and matched in onCreateViewHolder.
	 */
	private int _userMessage = 1,_botMessage = 0,_progress = 2;
	private List<ChatData> _chatList;
	public interface speechLiteningBubble{
		void OnSpeechListeningBubble(View view);
	}
	/**
	 * Keeps the caller's list itself, so the caller's edits show after a notify call.
	 */
	public MessagesAdapter(List<ChatData> chatList){
		_chatList = chatList;
	} 
	@Override
	public int getItemCount() {
		return _chatList.size();
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		ChatData chat = _chatList.get(position);
		// Placeholder rows have no message; on every bind their view goes to the listener instead.
		if(!chat.isProgress)
			((TextView) holder.itemView.findViewById(R.id.text)).setText(chat.message);
		else{
			if(_listener != null){
				_listener.OnSpeechListeningBubble(holder.itemView);
			}
		}
	}
	
	@Override
	public int getItemViewType(int position) {
		ChatData chat = _chatList.get(position);
        // Progress is checked first, so a placeholder is never drawn as a user or bot message.
        if (chat.isProgress) {
            return _progress;
        }
        return  chat.isUser?_userMessage:_botMessage;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView ;
		// Any type other than progress or user falls through to the bot layout.
		if(viewType == _progress)
			itemView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.progress_message, parent, false);
		else if(viewType == _userMessage)
			itemView = LayoutInflater.from(parent.getContext())
			.inflate(R.layout.user_message, parent, false);
		else
			itemView = LayoutInflater.from(parent.getContext())
			.inflate(R.layout.message, parent, false);
		
		// An empty anonymous holder is enough, since binding looks up views through itemView each
		// time.
		return new RecyclerView.ViewHolder(itemView){};
	}
}
