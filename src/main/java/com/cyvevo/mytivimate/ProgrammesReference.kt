package com.cyvevo.mytivimate

// Function reference to MainActivity.programmes.
internal class ProgrammesReference(owner: MainActivity) :
    Function1<Channel, List<Programme>> by owner::programmes
