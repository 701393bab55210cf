// from the vis/server's update files: a keyword to start exploring from
root.create('keyword', 'robot');
